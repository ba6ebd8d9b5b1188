/*
 * Collects the settings for one primer, probe or primer-test run, turns them into the key=value
 * text that Primer3 reads, and reads Primer3's result keys back. The constructor sorts the
 * selected sequences into targets (longer than MAX_OLIGO_LENGTH) and oligos, and registers the
 * region, task, ambiguity and hidden options in that order. It then adds the child option sets:
 * penalty weights, advanced primer and probe settings, salt settings and, on an alignment,
 * consensus settings. createPanel sets guiMode and builds taskInput, and verifyOptionsAreValid and
 * getNonTargetSequences depend on both. toString(candidates) writes the global settings once, then
 * one record per candidate sequence. fromString can add options for unknown keys, so
 * getOptionValue can later read numbered result keys from this object.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.plugins.primerDesign.advancedinput.AdvancedPrimerInput;
import com.nordedex.plugins.primerDesign.advancedinput.AdvancedProbeInput;

import java.awt.BorderLayout;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListener;

/**
 * Options for Primer3
 */
public class Primer3Options extends Options {
    /**
     * Documents chosen by the user; any longer than MAX_OLIGO_LENGTH count as targets and the rest
     * as oligos.
     */
    private List<AnnotatedDocumentWrapper> selectedSequences;

    /**
     * Passed to the superclass and to SaltConcentrationOptions, and returned by
     * getPreferenceClass.
     */
    private Class preferenceClass;

    /**
     * Upper bound for the region and product-size options, usually the length of the shortest
     * target. loadAllOptions sets it first and setMaximumIndex recomputes it before each
     * validation. toString(candidates) also uses it as the top of the product range when that
     * range is disabled.
     */
    private int maxAllowedToIndex;

    /**
     * Stays null until findExcludedSequences runs during GUI validation; getExcludedSequences
     * returns an empty list until then.
     */
    private List<AnnotatedDocumentWrapper> excluded;

    /**
     * Set and read through the accessors at the end of the class; nothing else in this class reads
     * them.
     */
    private AnnotatedDocumentWrapper forwardPrimerDoc, reversePrimerDoc, probeDoc;
    /**
     * May be null; createPanel uses it to fill in the target and included regions.
     */
    private final SequenceAnnotationGenerator.SelectionRange selectionRange;
    /**
     * Becomes true only when createPanel runs; verifyOptionsAreValid reads taskInput only in that
     * case, because taskInput is built there.
     */
    private boolean guiMode = false;

    /**
     * True when at least one selected sequence is longer than 150. It decides whether the regions
     * and advanced panels are shown and whether region and product settings are written.
     */
    private boolean isTargetSelected = false;
    /**
     * True when an alignment document was given to the constructor; it adds the consensus options
     * and changes the wording of the "too many Ns" explain reason.
     */
    private boolean onAlignment = false;
    /**
     * True when a circular sequence is among the targets; the included and target min/max pairs
     * are then left out of the minMaxOptOptions check.
     */
    private boolean workingWithCircular = false;

    private boolean testing;

    /**
     * Created in loadRegionsInputOptions and disabled when testing; usingNumPrimers reports its
     * enabled state.
     */
    private IntegerOption outputCountOption;
    /**
     * Both are created before loadAmbiguityOptions links them; ticking inversePCR clears
     * targetEnable.
     */
    private BooleanOption targetEnable, inversePCR;
    /**
     * Passed to TaskInput, which presents the "existing primer" and "testing" choices.
     */
    private RadioOption useExistingTasks, testTasks;

    /**
     * Built only by createPanel, and only outside gateway mode, so it stays null without a panel
     * or in gateway mode.
     */
    private TaskInput taskInput;
    /**
     * Option maps handed to RegionsInput and AmbiguityPanel. minMaxOptOptions holds {min, max}
     * pairs that verifyOptionsAreValid checks.
     */
    private HashMap<String, Option> regionsInputOptions = new HashMap<String, Option>();
    private HashMap<String, Option> ambiguityOptions = new HashMap<String, Option>();
    private ArrayList<Option[]> minMaxOptOptions = new ArrayList<Option[]>();
    private final AdvancedPrimerInput advancedPrimerInput;
    private final AdvancedProbeInput advancedProbeInput;
    /**
     * Gateway mode leaves out the task panel and does not write the action key during validation.
     */
    private final BooleanOption gatewayOption;

    /**
     * The same action backs the salt button on both the primer tab and the probe tab.
     */
    private Action saltConcentrationAction;
    /**
     * Plain Swing buttons outside the option framework; setEnabled switches them on and off by
     * hand.
     */
    private List<AbstractButton> primerButtons = new ArrayList<AbstractButton>();
    private List<AbstractButton> probeButtons = new ArrayList<AbstractButton>();

    /**
     * All four options share the same list of candidate documents; toString(candidates) leaves
     * their names out of the output.
     */
    private DocumentSelectionOption possiblePartners, existingLeftPrimers, existingRightPrimers, existingProbes;

    /**
     * When true, createPanel builds no TaskInput and validation skips setting the action key.
     */
    boolean isForGateway() {
        return gatewayOption.getValue();
    }

    /**
     * Codes under which the child option sets are registered.
     */
    public static final String SALT_CONCENTRATION_CHILD_CODE = "saltConcentration";
    public static final String PRIMER_PENALTY = "primerPenaltyWeights";
    public static final String PROBE_PENALTY = "probePenaltyWeights";
    public static final String PRIMER_ADVANCED = "primerAdvanced";
    public static final String PROBE_ADVANCED = "probeAdvanced";
    private SaltConcentrationOptions saltConcOptions;
    private DesignOnAlignmentOptions consensusOptions;
    private SimpleListener primerDatabaseChangeListener;
    private BooleanOption enableMaxDegeneracy;
    private IntegerOption maxDegeneracy;

    //sequences up to this length are treated as oligos rather than targets
    public static final int MAX_OLIGO_LENGTH = 150;

    /**
     * Design mode with no selection range and no alignment document.
     */
    public Primer3Options(Class preferanceClass, List<AnnotatedDocumentWrapper> selectedSequences)
            throws DocumentOperationException {
        this(preferanceClass, null, selectedSequences, false, null);
    }


    public Primer3Options(Class preferanceClass, SequenceAnnotationGenerator.SelectionRange selectionRange,
                          List<AnnotatedDocumentWrapper> selectedSequences, boolean testing) throws DocumentOperationException {
        this (preferanceClass, selectionRange, selectedSequences, testing, null);
    }

    /**
     * The target scan must run before loadAllOptions, because loadRegionsInputOptions reads
     * workingWithCircular and maxAllowedToIndex. loadAllOptions must run before targetEnable is
     * used in this constructor, because that option is created there.
     */
    @SuppressWarnings("unchecked")
    public Primer3Options(Class preferanceClass, final SequenceAnnotationGenerator.SelectionRange selectionRange,
                          List<AnnotatedDocumentWrapper> selectedSequences, boolean testing, AnnotatedPluginDocument document)
            throws DocumentOperationException {
        super(preferanceClass);

        this.testing = testing;
        this.selectedSequences = selectedSequences;
        this.preferenceClass = preferanceClass;
        this.selectionRange = selectionRange;
        onAlignment = document != null;

        // A sequence is a target only if it is longer than 150, so a circular sequence of oligo
        // length does not set workingWithCircular.
        for (AnnotatedDocumentWrapper doc : selectedSequences) {
            if (doc.getSequenceLength() > 150) {
                if (doc.getSequenceDocument().isCircular()) {
                    workingWithCircular = true;
                }
                isTargetSelected = true;
            }
        }

        // Changing the gateway option resets the run to a single result for a forward and reverse
        // pair with no probe, and makes the current value the new default.
        gatewayOption = addBooleanOption("forGateway", "", false);
        gatewayOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                gatewayOption.setDefaultValue(gatewayOption.getValue());
                outputCountOption.setValue(1);
                outputCountOption.setDefaultValue(1);

                setValue(DO_LEFT, true);
                setValue(DO_RIGHT, true);
                setValue(DO_PROBE, false);
            }
        });
        gatewayOption.setValue(false);

        // Saves every salt option value before showing the dialog and writes the saved values back
        // if the dialog is cancelled. The dialog runs only on a user action, so saltConcOptions is
        // already assigned by then.
        saltConcentrationAction = new AbstractAction("Tm Calculation Settings") {
            public void actionPerformed (java.awt.event.ActionEvent ev) {
                Map<String, Object> storage = new HashMap<String, Object>();
                for (Option option : saltConcOptions.getOptions()) {
                    storage.put(option.getName(), option.getValue());
                }
                if (!Dialogs.showOptionsDialog(saltConcOptions, "Tm Calculation Settings", false)) {
                    for (Map.Entry<String, Object> entry : storage.entrySet()) {
                        saltConcOptions.setValue(entry.getKey(), entry.getValue());
                    }
                }
            }
        };

        loadAllOptions(onAlignment);

        if (onAlignment) {
            consensusOptions = new DesignOnAlignmentOptions(document, selectedSequences.size(), this);
            addChildOptions("consensus", null, null, consensusOptions);
        }

        // The penalty-weight sets are registered as child options, so gatherAllOptions finds them.
        // Each is also opened from its own button on the matching advanced tab.
        final ObjectivePrimerInput primerPenaltyInput = new ObjectivePrimerInput();
        addChildOptions(PRIMER_PENALTY, null, null, primerPenaltyInput);
        final ObjectiveProbeInput probePenaltyInput = new ObjectiveProbeInput();
        addChildOptions(PROBE_PENALTY, null, null, probePenaltyInput);
        primerButtons.add(new ObjectiveButton("Primer", primerPenaltyInput));
        primerButtons.add(new JButton(getSaltConcentrationAction()));
        advancedPrimerInput = new AdvancedPrimerInput(this, primerButtons, isTesting());
        addChildOptions(PRIMER_ADVANCED, null, null, advancedPrimerInput);
        probeButtons.add(new ObjectiveButton("DNA Probe", probePenaltyInput));
        probeButtons.add(new JButton(getSaltConcentrationAction()));
        advancedProbeInput = new AdvancedProbeInput(probeButtons, isTesting());
        addChildOptions(PROBE_ADVANCED, null, null, advancedProbeInput);

        //allowing primers inside the target only applies when a target is enabled
        targetEnable.addDependent(advancedPrimerInput.getAllowInsideOption(), true);

        // Created after the buttons that use the action; the action reads the field only when
        // clicked, by which time it is set.
        saltConcOptions = new SaltConcentrationOptions(preferanceClass);
        addChildOptions(SALT_CONCENTRATION_CHILD_CODE, "", null, saltConcOptions);

        setUpExistingPrimersOptions(selectedSequences);
    }

    SaltConcentrationOptions getSaltConcentrationOptions() {
        return saltConcOptions;
    }

    boolean onAlignment() {
        return onAlignment;
    }

    /**
     * Throws IllegalStateException unless an alignment document was given to the constructor.
     */
    DesignOnAlignmentOptions getConsensusOptions() throws DocumentOperationException {
        if (consensusOptions == null) {
            throw new IllegalStateException("This method should only be called when designing primers on an alignment");
        }
        return consensusOptions;
    }

    /**
     * True when the checkbox is ticked or a forward sequence has been typed. For example, DO_LEFT
     * false with LEFT_INPUT "ACGTACGT" still gives true.
     */
    public boolean doLeft() {
        return (Boolean) getValue(DO_LEFT) || !getValue(LEFT_INPUT).equals("");
    }

    public boolean doRight() {
        return (Boolean) getValue(DO_RIGHT) || !getValue(RIGHT_INPUT).equals("");
    }

    public boolean doProbe() {
        return (Boolean) getValue(DO_PROBE) || !getValue(PROBE_INPUT).equals("");
    }

    /**
     * Option names and Primer3 keys shared with the rest of the plugin. The radio values below use
     * their display text as their value.
     */
    public static final String DO_LEFT = "DO_LEFT_PRIMER";
    public static final String DO_RIGHT = "DO_RIGHT_PRIMER";
    public static final String DO_PROBE = "DO_PROBE";
    public static final String PARTNER = "Design a primer to match an existing one";
    public static final String PROBE = "Design a probe for a pair of primers";
    public static final String USE_EXISTING = "USE_EXISTING";
    public static final String NORMAL_TEST = "Test specific primers against the selected sequences:";
    public static final String TEST_ALL = "Search for saved primers that match the selected sequences";
    public static final String TEST_ALL_PAIRS = "Search for pairs of saved primers that match the selected sequences";
    public static final String TEST = "TEST";
    public static final String PREV_SELECTION = "PREVIOUS_SELECTION";
    /**
     * Suffixes that build option names, for example TARGET + FROM gives "TARGET_FROM".
     */
    public static final String ENABLE = "_ENABLE";
    public static final String FROM = "_FROM";
    public static final String TO = "_TO";

    public static final String SEQUENCE = "SEQUENCE";
    public static final String EXCLUDE = "EXCLUDED_REGION";
    public static final String INCLUDE = "INCLUDED_REGION";
    public static final String PROBE_EXCLUDE = "PRIMER_INTERNAL_OLIGO_EXCLUDED_REGION";
    public static final String LEFT_INPUT = "PRIMER_LEFT_INPUT";
    public static final String RIGHT_INPUT = "PRIMER_RIGHT_INPUT";
    public static final String PROBE_INPUT = "PRIMER_INTERNAL_OLIGO_INPUT";
    public static final String TARGET = "TARGET";
    public static final String PRIMER_COUNT = "PRIMER_NUM_RETURN";
    public static final String OPTIMAL_PRODUCT_SIZE = "PRIMER_PRODUCT_OPT_SIZE";
    public static final String PRODUCT_SIZE = "PRIMER_PRODUCT_SIZE_RANGE";
    
    public static final String MAX_END_STABILITY = "PRIMER_MAX_END_STABILITY";
    public static final String MAX_PAIR_MISPRIMING = "PRIMER_PAIR_MAX_MISPRIMING";
    public static final String MAX_MISPRIMING = "PRIMER_MAX_MISPRIMING";
    public static final String ACTION_KEY = "PRIMER_TASK";
    
    public static final String ACTION_PRIMERS = "pick_pcr_primers";
    public static final String ACTION_PRIMERS_AND_PROBES = "pick_pcr_primers_and_hyb_probe";
    public static final String ACTION_PROBES = "pick_hyb_probe_only";
    public static final String ACTION_LEFT_PRIMERS = "pick_left_only";
    public static final String ACTION_RIGHT_PRIMERS = "pick_right_only";
    
    /**
     * Template markers expanded by getOptionValue. For example, MELTING_POINT with TYPE_LEFT and
     * index 2 gives "PRIMER_LEFT_2_TM", and with index 0 gives "PRIMER_LEFT_TM".
     */
    protected static final String TYPE_MARKER = "&";
    protected static final String TYPE_LEFT = "_LEFT";
    protected static final String TYPE_RIGHT = "_RIGHT";
    protected static final String TYPE_PROBE = "_INTERNAL_OLIGO";
    protected static final String TYPE_PAIR = "_PAIR";
    protected static final String NUMBER_MARKER = "#";
    
    public static final String PENALTY = "PRIMER" + TYPE_MARKER + "_PENALTY" + NUMBER_MARKER;
    public static final String OLIGO_SEQUENCE = "PRIMER" + TYPE_MARKER + NUMBER_MARKER + "_SEQUENCE";
    public static final String POSITION = "PRIMER" + TYPE_MARKER + NUMBER_MARKER;
    public static final String MELTING_POINT = "PRIMER" + TYPE_MARKER + NUMBER_MARKER + "_TM";
    public static final String GC_PERCENT = "PRIMER" + TYPE_MARKER + NUMBER_MARKER + "_GC_PERCENT";
    public static final String SELF_COMPL_ANY = "PRIMER" + TYPE_MARKER + NUMBER_MARKER + "_SELF_ANY";
    public static final String SELF_COMPL_END = "PRIMER" + TYPE_MARKER + NUMBER_MARKER + "_SELF_END";
    public static final String END_STABILITY = "PRIMER" + TYPE_MARKER + NUMBER_MARKER + "_END_STABILITY";
    public static final String PAIR_COMPL_ANY = "PRIMER" + TYPE_PAIR + NUMBER_MARKER + "_COMPL_ANY";
    public static final String PAIR_COMPL_END = "PRIMER" + TYPE_PAIR + NUMBER_MARKER + "_COMPL_END";
    public static final String PAIR_PRODUCT_SIZE = "PRIMER_PRODUCT_SIZE" + NUMBER_MARKER;
    public static final String EXPLAIN = "PRIMER" + TYPE_MARKER + "_EXPLAIN";
    public static final String MISPRIMING_SCORE = "PRIMER" + TYPE_MARKER + NUMBER_MARKER + "_MISPRIMING_SCORE";
    public static final String PAIR_MISPRIMING_SCORE = "PRIMER" + TYPE_PAIR + NUMBER_MARKER + "_MISPRIMING_SCORE";
    public static final String TEMPLATE_MISPRIMING_SCORE = "PRIMER" + TYPE_MARKER + NUMBER_MARKER + "_TEMPLATE_MISPRIMING";
    public static final String PAIR_TEMPLATE_MISPRIMING_SCORE = "PRIMER" + TYPE_PAIR + NUMBER_MARKER + "_TEMPLATE_MISPRIMING";    
    public static final String PAIR_PRODUCT_LENGTH =  "PRIMER_PRODUCT_SIZE" + NUMBER_MARKER;
    public static final String PRIMER_SEQUENCE = "PRIMER" + TYPE_MARKER + NUMBER_MARKER + "_SEQUENCE";
    public static final String INVERSE = "INVERSE_PRIMERS";
    
    public static final String TEST_PAIR = "TEST_PAIR_ON_GENERATED_SEQUENCE";

    /**
     * Values for the TASK_TYPE line written first by both toString methods.
     */
    public static final String TASK_TEST = "taskTest";
    public static final String TASK_TYPE = "taskType";
    public static final String TASK_DESIGN ="taskDesign";
    
    public static final String DEGENERACY = "MAXIMUM_DEGENERACY";
    public static final String NUM_NON_EXACT = "MAXIMUM_NUMBER_OF_NON_MATCHING_SEQUENCES";
    public static final String LIMIT_MISMATCHES = "LIMIT_MISMATCH_REGION";
    public static final String MISMATCHES_FROM = "MISMATCHES_FROM_PERCENT";
    public static final String MISMATCHES_TO = "MISMATCHES_TO_PERCENT";
    public static final int MAX_NN_MODEL_LENGTH = 36;

    public static final String TEST_ALL_PRIMERS = "TEST_ALL_COMBINATIONS_OF_SELECTED_PRIMERS";

    /**
     * Every selector gets the same list of oligos taken from primer-binding annotations on the
     * selected sequences, and none starts with a selection.
     */
    private void setUpExistingPrimersOptions(List<AnnotatedDocumentWrapper> selectedSequences) throws DocumentOperationException {
        List<AnnotatedPluginDocument> allPossiblePartners = new ArrayList<AnnotatedPluginDocument>();
        allPossiblePartners.addAll(getSelectedOligos(selectedSequences));

        possiblePartners = addPrimerSelectionOption("possiblePartners", "Existing:",
                DocumentSelectionOption.FolderOrDocuments.EMPTY, false, allPossiblePartners);
        existingLeftPrimers = addPrimerSelectionOption("leftPrimers", "Forward Primer:",
                DocumentSelectionOption.FolderOrDocuments.EMPTY, false, allPossiblePartners);
        existingRightPrimers = addPrimerSelectionOption("rightPrimers", "Reverse Primer:",
                DocumentSelectionOption.FolderOrDocuments.EMPTY, false, allPossiblePartners);
        existingProbes = addPrimerSelectionOption("existingProbes", "DNA Probe:",
                DocumentSelectionOption.FolderOrDocuments.EMPTY, false, allPossiblePartners);
    }

    /**
     * Sorts in place by name, ignoring case.
     */
    private static void sortExistingPrimerValues(List<ExistingOligoOptionValue> allOligos) {
        Collections.sort(allOligos, new Comparator<ExistingOligoOptionValue>() {
            public int compare(ExistingOligoOptionValue o, ExistingOligoOptionValue o1) {
                return o.getName().toLowerCase().compareTo(o1.getName().toLowerCase());
            }
        });
    }

    /**
     * For each annotation of type primer_bind or primer_bind_reverse that has intervals, copies
     * those intervals into a new document named "<annotation> from <sequence>".
     */
    private List<AnnotatedPluginDocument> getSelectedOligos(List<AnnotatedDocumentWrapper> selectedSequences) {
        List<AnnotatedPluginDocument> primersAndProbes = new NullIgnoringList<AnnotatedPluginDocument>(new AnnotatedPluginDocument[0]);
        for(AnnotatedDocumentWrapper currentDoc : selectedSequences) {
            if (currentDoc.getCharSequence().length() <= MAX_OLIGO_LENGTH) {
                currentDoc.getName();
            }
            for(SequenceAnnotation currentAnnotation : currentDoc.getSequenceAnnotations()) {
                // Annotations with no intervals would give nothing to extract, so they are
                // skipped.
                if (!currentAnnotation.getIntervals().isEmpty()) {
                    if (currentAnnotation.getType().equals("primer_bind") ||
                            currentAnnotation.getType().equals("primer_bind_reverse")) {
                        AnnotatedPluginDocument currentPrimerOrProbe =
                                DocumentUtilities.createAnnotatedPluginDocument(
                                        SequenceExtractionUtilities.extractIntervals(
                                                currentDoc.getSequenceDocument(),
                                                currentAnnotation.getIntervals().toArray(
                                                        new SequenceAnnotationInterval[currentAnnotation.getIntervals().size()])));
                        currentPrimerOrProbe.setName(currentAnnotation.getName() + " from " + currentDoc.getName());
                         primersAndProbes.add(currentPrimerOrProbe);
                    }
                }
            }
        }
        return primersAndProbes;
    }

    public boolean isTesting() {
        return testing;
    }

    /**
     * Starts maxAllowedToIndex at the shortest target length. For example, lengths 80, 500 and
     * 1200 give 500, since 80 is an oligo. With no targets it stays Integer.MAX_VALUE. The loaders
     * run in this order because the task loader uses outputCountOption and the ambiguity loader
     * uses targetEnable, both created by the regions loader.
     */
    private void loadAllOptions(boolean designingOnAlignment) {
        addStringOption(PREV_SELECTION, "", "");
        maxAllowedToIndex = Integer.MAX_VALUE;
        for(AnnotatedDocumentWrapper currentDoc : selectedSequences) {
            int length = currentDoc.getSequenceLength();
            if(length > MAX_OLIGO_LENGTH) {
                if(length < maxAllowedToIndex) {
                    maxAllowedToIndex = length;
                }
            }
        }
        loadRegionsInputOptions();
        loadTaskInputOptions();
        loadAmbiguityOptions(designingOnAlignment);
        loadNonUserVisibleOptions();
    }

    /**
     * Returns null when the settings are valid, or the message of the first failed check. In GUI
     * mode it also writes the action key from the task panel and fills the excluded list, so it
     * has side effects beyond checking.
     */
    public String verifyOptionsAreValid() {
        if (guiMode) {
            try {
                if(!isForGateway()) {
                    taskInput.setActionKeyAndSaveTab(this);
                }
                findExcludedSequences();
            } catch (InvalidInputException e) {
                return e.getMessage();
            } catch (DocumentOperationException e) {
                return e.getMessage();
            }
        }
        /*
        There is a constraint on primer3 that if probe is selected, you must have both a left and right primer selected.
        */
        if ((Boolean)getValue(DO_PROBE) && ((Boolean)getValue(DO_RIGHT)) ^ ((Boolean)getValue(DO_LEFT))) {
            return "Cannot design a probe and a single primer.  Either design a single primer or a pair with a probe.";
        }
        setMaximumIndex(); //sets the max based on whether target is selected
        // All six values are parsed even when their enable boxes are off; the checks below look
        // only at the enabled ones.
        int includedFrom = Integer.parseInt(getValueAsString(INCLUDE + FROM));
        int targetFrom = Integer.parseInt(getValueAsString(TARGET + FROM));
        int prodFrom = Integer.parseInt(getValueAsString(PRODUCT_SIZE + FROM));
        int includedTo = Integer.parseInt(getValueAsString(INCLUDE + TO));
        int targetTo = Integer.parseInt(getValueAsString(TARGET + TO));
        int prodTo = Integer.parseInt(getValueAsString(PRODUCT_SIZE + TO));
        boolean targetInsideIncluded = (Boolean)getValue(INCLUDE + ENABLE) && (Boolean)getValue(TARGET + ENABLE);
        // Example with included region 1-500: target 1-500 is "on the edges", and target 450-600
        // is "outside".
        boolean targetIsOutside = (targetFrom < includedFrom || targetTo > includedTo);
        boolean targetOnEdges = targetFrom == includedFrom && targetTo == includedTo;
        // The target check applies only when both regions are enabled and primers may not be
        // placed inside the target.
        if (targetInsideIncluded && !((Boolean)advancedPrimerInput.getAllowInsideOption().getValue()) && (targetIsOutside || targetOnEdges)) {
            String warning = "\n\nPrimers are designed around the target, so you need to specify a target region that is within " +
                    "the bounds of the included region.\n\nAlternatively you can find an option to allow primers to be designed " +
                    "inside the target under \"More Options\".";
            if(targetOnEdges) {
                return "The specified \"Target Region\" is the same as the \"Included Region\"." + warning;
            }
            return "The specified \"Target Region\" is outside the \"Included Region\"." + warning;
        }
        // The maximum product must cover the whole target. For example, target 100-299 is 200
        // bases, so a maximum of 150 fails.
        if ((Boolean)getValue(TARGET + ENABLE) && (Boolean)getValue(PRODUCT_SIZE + ENABLE) && (prodTo < targetTo - targetFrom + 1)) {
            return "The specified maximum product size is less than the length of the target region. Primers will not be" +
                    " able to surround the target.";
        }
        // The minimum product must fit in the included region. For example, region 1-80 holds 80
        // bases, so a minimum of 100 fails.
        if ((Boolean) getValue(INCLUDE + ENABLE) && (Boolean) getValue(PRODUCT_SIZE + ENABLE) && (prodFrom > includedTo - includedFrom + 1)) {
            return "The specified minimum product size is greater than the length of the included region." +
                    " No acceptable primer pairs can be found.";
        }
        // Only in design mode: a product shorter than the largest allowed primer can never be
        // produced.
        if(!testing && (Boolean) getValue(PRODUCT_SIZE + ENABLE) && (prodFrom < advancedPrimerInput.getMaxSize())) {
            return "The minimum product size is less than the maximum primer size.  No acceptable primers can be found.";
        }

        String primerInputWarnings = advancedPrimerInput.verifyOptionsAreValid();
        if (primerInputWarnings != null) {
            return primerInputWarnings;
        }
        String probeInputWarnings = advancedProbeInput.verifyOptionsAreValid();
        if (probeInputWarnings != null) {
            return probeInputWarnings;
        }
        // A pair is checked only when its min option is enabled. Values are compared as doubles,
        // so decimal options work too.
        for (Option[] minMaxPairs : minMaxOptOptions) {
            if (minMaxPairs[0].isEnabled() &&
                    Double.parseDouble(minMaxPairs[0].getValue().toString()) > 
                    Double.parseDouble(minMaxPairs[1].getValue().toString())) {
                return minMaxPairs[0].getLabel() + " is greater than " + minMaxPairs[1].getLabel();
            }
        }
        return null;
    }

    /**
     * Unlike loadAllOptions, oligo-length sequences are skipped only when a target exists. With
     * oligos of 20 and 25 and no target the result is 20. With a 500-base target and a 20-base
     * oligo it is 500. An empty selection gives 0.
     */
    public void setMaximumIndex() {
        maxAllowedToIndex = Integer.MAX_VALUE;
        for (AnnotatedDocumentWrapper currentDoc : selectedSequences) {
            int newMaxAllowedToIndex = currentDoc.getSequenceLength();
            //oligo-length sequences don't limit the range when a target is selected
            if(newMaxAllowedToIndex <= MAX_OLIGO_LENGTH && isTargetSelected()) {
                continue;
            }

            if (newMaxAllowedToIndex < maxAllowedToIndex) {
                maxAllowedToIndex = newMaxAllowedToIndex;
            }
        }
        if (maxAllowedToIndex == Integer.MAX_VALUE) {
            maxAllowedToIndex = 0;
        }
    }

    /**
     * The selection range is applied before any panel exists, so region values are set before the
     * widgets read them. In testing mode the regions panel follows task changes through a
     * listener, which is called once straight away to match the current task.
     */
    @Override
    protected JPanel createPanel() {
        setRegionOptionsUsingSelectionRange();
        guiMode = true;
        OptionsPanel dialog = new OptionsPanel(true, false);
        dialog.setLayout(new BorderLayout());

        if(!isForGateway()) {
            taskInput = new TaskInput(this, useExistingTasks, testTasks, possiblePartners, existingLeftPrimers,
                    existingRightPrimers, existingProbes);
        }
        JPanel regionsInput;
        if(isTargetSelected) {
            regionsInput = new RegionsInput(this, regionsInputOptions);
            if(testing && !isForGateway()) {
                SimpleListener listener = new SimpleListener() {
                    public void objectChanged() {
                        ((RegionsInput)regionsInput).taskChanged(taskInput.isSingle());
                    }
                };
                taskInput.actionChangedListeners.add(listener);
                listener.objectChanged();
            }
        } else {
            // Without a target there are no regions to set, so an empty panel takes the centre.
            regionsInput = new OptionsPanel();
        }

        if(!isForGateway()) dialog.add(taskInput, BorderLayout.NORTH);
        dialog.add(regionsInput, BorderLayout.CENTER);

        // Present only for alignment designs; placed below the regions with a 10-pixel gap above.
        if (consensusOptions != null) {
            JPanel consensusPanel = consensusOptions.getPanel();
            consensusPanel.setBorder(new EmptyBorder(10, 0, 0, 0));
            dialog.add(consensusPanel, BorderLayout.SOUTH);
        }

        return dialog;
    }

    /**
     * Returns null when there is no target. Without a task panel, as in gateway mode, it shows
     * only the primer settings. Otherwise it shows tabbed primer and probe settings under the
     * ambiguity panel, inside a vertical scroll pane.
     */
    protected JPanel createAdvancedPanel() {
        if (!isTargetSelected) {
            return null;
        }

        if(taskInput != null) {
            final JTabbedPane tabs = new JTabbedPane();
            tabs.add("Primer", advancedPrimerInput.getPanel());
            tabs.add("DNA Probe", advancedProbeInput.getPanel());


            JPanel advancedComponentsPanel = new JPanel(new BorderLayout());
            AmbiguityPanel ambiguityPanel = new AmbiguityPanel(this, ambiguityOptions);
            OptionsPanel moreOptions = new OptionsPanel();
            moreOptions.addDividerWithLabel("Advanced Options");

            advancedComponentsPanel.add(moreOptions, BorderLayout.NORTH);
            advancedComponentsPanel.add(ambiguityPanel, BorderLayout.CENTER);
            advancedComponentsPanel.add(tabs, BorderLayout.SOUTH);
            advancedComponentsPanel.setBorder(new EmptyBorder(10, 0, 0, 0));

            // Enables each tab according to the task. If the selected tab becomes disabled it
            // switches to the other one, and if that one is also disabled its content is hidden.
            // For example, a primers-only task disables the probe tab and moves the selection to
            // the primer tab.
            SimpleListener taskSelectedListener = new SimpleListener() {
                public void objectChanged() {
                    tabs.setEnabledAt(0, taskInput.isPrimerDesign());
                    tabs.setEnabledAt(1, taskInput.isProbeDesign());
                    int currentTabIndex = tabs.getSelectedIndex();

                    if(!tabs.isEnabledAt(currentTabIndex)) {
                        tabs.setSelectedIndex(currentTabIndex == 0 ? 1 : 0);
                    }
                    int newTabIndex = tabs.getSelectedIndex();
                    if(!tabs.isEnabledAt(newTabIndex)) {
                        tabs.getComponentAt(newTabIndex).setVisible(false);
                    } else {
                        tabs.getComponentAt(newTabIndex).setVisible(true);
                    }
                }
            };

            taskInput.actionChangedListeners.add(taskSelectedListener);
            taskSelectedListener.objectChanged();


            // Inverse PCR is not available when testing. In design mode, each toggle is passed to
            // the task panel, and the current value is applied once straight away.
            if(!testing) {
                inversePCR.addChangeListener(new SimpleListener() {
                    @Override
                    public void objectChanged() {
                        taskInput.inverseToggled(inversePCR.getValue());
                    }
                });
                taskInput.inverseToggled(inversePCR.getValue());
            }
            JPanel scrollAlternative = new JPanel(new BorderLayout());
            JScrollPane scrollPane = new JScrollPane(advancedComponentsPanel,ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            scrollPane.setBorder(null);
            scrollAlternative.add(scrollPane,BorderLayout.CENTER);
            return scrollAlternative;
        }

        OptionsPanel panel = new OptionsPanel(true, false);
        panel.addDividerWithLabel("Primer Options");
        panel.addSpanningComponent(advancedPrimerInput.getPanel());
        return panel;
    }

    /**
     * The penalty and salt buttons are not options, so super.setEnabled does not reach them.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for(AbstractButton button : primerButtons) {
            button.setEnabled(enabled);
        }
        for(AbstractButton button : probeButtons) {
            button.setEnabled(enabled);
        }
    }

    /**
     * Reads result indices 0, 1, 2 and so on until a PrimerAnnotation is invalid or the limit is
     * reached. The limit is PRIMER_COUNT when that option is enabled and 1 when it is not; in
     * testing there is no limit. For example, a count of 5 with only three results stops at index
     * 3 and returns three.
     */
    public PrimerAnnotation[] getOligos(String output, Primer3Options options) {
        List<PrimerAnnotation> oligos = new ArrayList<PrimerAnnotation>();
        int numPrimers = Integer.MAX_VALUE;
        if (!options.isTesting()) {
            String amountAsString = "1";
            if (options.usingNumPrimers()) {
                amountAsString = options.getValueAsString(PRIMER_COUNT);
            }
            numPrimers = Integer.parseInt(amountAsString);
        }
        int apiOutPutIndex = 0;
        boolean lastPrimerEncountered = false;
        while (!lastPrimerEncountered && apiOutPutIndex < numPrimers) {
            PrimerAnnotation currentPrimer = new PrimerAnnotation(output, apiOutPutIndex, this);
            if (currentPrimer.isValid()) {
                oligos.add(currentPrimer);
            } else {
                lastPrimerEncountered = true;
            }
            apiOutPutIndex++;
        }
        return oligos.toArray(new PrimerAnnotation[oligos.size()]);
    }

    /**
     * The pair section is added only when both primers are requested. Each section that has text
     * is followed by a newline, and empty sections are left out.
     */
    public String getExplainInfo(boolean left, boolean right, boolean probe) {
        StringBuilder explainString = new StringBuilder();
        if (left) {
            String leftExplain = getExplainInfo(TYPE_LEFT);
            if (leftExplain.length() > 0) {
                explainString.append(leftExplain).append("\n");
            }
        }
        if (right) {
            String rightExplain = getExplainInfo(TYPE_RIGHT);
            if (rightExplain.length() > 0) {
                explainString.append(rightExplain).append("\n");
            }
        }
        if (left && right) {
            String pairExplain = getExplainInfo(TYPE_PAIR);
            if (pairExplain.length() > 0) {
                explainString.append(pairExplain).append("\n");
            }
        }
        if (probe) {
            String probeExplain = getExplainInfo(TYPE_PROBE);
            if (probeExplain.length() > 0) {
                explainString.append(probeExplain).append("\n");
            }
        }
        return explainString.toString();
    }

    /**
     * Reads the index-0 explain key, such as "PRIMER_LEFT_EXPLAIN", and turns each failure count
     * into a share of the "considered" total. For example, "considered 200, GC content failed 50,
     * ok 10" gives "<i>Forward Primer: </i>GC content failed 25%".
     */
    private String getExplainInfo(String type) {
        String explainString = getOptionValue(type, EXPLAIN, 0);
        String[] parts = explainString.split(",");
        int considered = -1;
        for(String part : parts) {
            if(part.startsWith("considered")) {
                considered = parseNumberFromExplain(part.trim());
                break;
            }
        }
        String typeName;
        if(type.equals(TYPE_LEFT)) {
            typeName = "<i>Forward Primer: </i>";
        } else if(type.equals(TYPE_RIGHT)) {
            typeName = "<i>Reverse Primer: </i>";
        } else if(type.equals(TYPE_PROBE)) {
            typeName = "<i>DNA Probe: </i>";
        } else {
            typeName = "<i>Primer Pair: </i>";
        }
        StringBuilder output = new StringBuilder();
        output.append(typeName);
        // Without a "considered" part the raw text is shown as it is, or "" when there is none.
        if(considered == -1) {
            if(explainString.length() == 0) {
                return "";
            }
            return output.append(explainString).toString();
        }
        if(considered == 0) {
            return output.append("None Considered").toString();
        }
        boolean somethingAdded = false;
        for(String part : parts) {
            part = part.trim();
            if(!part.startsWith("considered") && !part.startsWith("ok")) {
                somethingAdded = true;
                // The reason is the text before the last space; the count is the last word.
                String reason = part.substring(0, part.lastIndexOf(" "));
                int part2 = parseNumberFromExplain(part);
                if(part2 == -1) {
                    throw new RuntimeException("Invalid explain info: " + part);
                }

                //reword primer3's reasons for the user
                if(reason.equals("no target")) {
                    reason = "Doesn't surround target";
                }
                //"too many Ns" is reported when the degeneracy is too high
                if(reason.equals("too many Ns")) {
                    if(onAlignment) {
                        reason = "Not enough regions with adequate identity";
                    } else {
                        reason = "Degeneracy too high";
                    }
                }
                
                // Rounded to a whole percent, so 1 of 3 gives "33%".
                String percentage = "" + Math.round(((double)part2 / considered) * 100.0) + "%";
                output.append(reason).append(" ").append(percentage);
                output.append(", ");
            }
        }
        if(!somethingAdded) {
            return "";
        }
        String outputString = output.toString();
        // Removes the ", " left after the last reason.
        return outputString.substring(0, outputString.length() - 2);
    }

    /**
     * Writes TASK_TYPE first, then every enabled global option from this object and its children,
     * then one SEQUENCE record per non-empty candidate ending with a "=" line. Options in
     * ignoredOptions are written only inside the records. Options in excludedOptions are never
     * written.
     */
    public String toString(PrimerAnnotationGenerator.PrimerCandidate[] candidates) {
        List<String> ignoredOptions = new ArrayList<String>();
        ignoredOptions.add(TARGET + FROM);
        ignoredOptions.add(TARGET + TO);
        ignoredOptions.add(EXCLUDE);
        ignoredOptions.add(INCLUDE + FROM);
        ignoredOptions.add(INCLUDE + TO);
        ignoredOptions.add(PROBE_EXCLUDE);
        ignoredOptions.add(LEFT_INPUT);
        ignoredOptions.add(RIGHT_INPUT);
        ignoredOptions.add(PROBE_INPUT);

        List<String> excludedOptions = new ArrayList<String>();
        excludedOptions.add(NUM_NON_EXACT);
        excludedOptions.add(DEGENERACY);
        excludedOptions.add(DO_LEFT);
        excludedOptions.add(DO_RIGHT);
        excludedOptions.add(DO_PROBE);
        excludedOptions.add(USE_EXISTING);
        excludedOptions.add(NORMAL_TEST);
        excludedOptions.add(NORMAL_TEST);
        excludedOptions.add(TEST);
        excludedOptions.add(PREV_SELECTION);

        excludedOptions.add(possiblePartners.getName());
        excludedOptions.add(existingLeftPrimers.getName());
        excludedOptions.add(existingRightPrimers.getName());
        excludedOptions.add(existingProbes.getName());

        StringBuffer inputString = new StringBuffer(TASK_TYPE).append("=").append(testing ? TASK_TEST : TASK_DESIGN).append("\n");

        // In testing, primer and probe size limits are set to the given sequences. For example,
        // forward 20 and reverse 24 bases with both boxes ticked give maximum and optimum 24 and
        // minimum 20.
        if(isTesting()) {
            int newAnnotationLength = Math.max(getValueAsString(LEFT_INPUT).length(), getValueAsString(RIGHT_INPUT).length());
            advancedPrimerInput.getOption("PRIMER_MAX_SIZE").setDisabledValue(newAnnotationLength);
            advancedPrimerInput.getOption("PRIMER_OPT_SIZE").setValue(newAnnotationLength);
            if(doProbe()) {
                int probeLength = getValueAsString(PROBE_INPUT).length();
                advancedProbeInput.getOption("PRIMER_INTERNAL_OLIGO_MAX_SIZE").setDisabledValue(probeLength);
                advancedProbeInput.getOption("PRIMER_INTERNAL_OLIGO_MIN_SIZE").setDisabledValue(probeLength);
                advancedProbeInput.getOption("PRIMER_INTERNAL_OLIGO_OPT_SIZE").setValue(probeLength);
            }
            int minAnnotationLength = newAnnotationLength;
            if((Boolean)getValue(DO_LEFT)) minAnnotationLength = Math.min(getValueAsString(LEFT_INPUT).length(), minAnnotationLength);
            if((Boolean)getValue(DO_RIGHT)) minAnnotationLength = Math.min(getValueAsString(RIGHT_INPUT).length(), minAnnotationLength);
            advancedPrimerInput.getOption("PRIMER_MIN_SIZE").setDisabledValue(minAnnotationLength);
        }

        int pMax = (Integer)advancedPrimerInput.getValue("PRIMER_MAX_SIZE");

        List<Option> options = gatherAllOptions();
        for (Option option : options) {
            if (!ignoredOptions.contains(option.getName()) && !excludedOptions.contains(option.getName())) {
                if (!option.isEnabled()) {
                    // A disabled product-size range is still written, spanning the maximum primer
                    // size to maxAllowedToIndex, for example "PRIMER_PRODUCT_SIZE_RANGE=27-800".
                    if (option.getName().equals(PRODUCT_SIZE + FROM)) {
                        inputString.append(PRODUCT_SIZE).append("=").append(pMax).append("-").append(maxAllowedToIndex).append("\n");
                    }
                    // Other disabled options are dropped unless an advanced input lists them as
                    // still valid when disabled.
                    if (!advancedPrimerInput.getValidWhenDisabled().contains(option) &&
                            !advancedProbeInput.getValidWhenDisabled().contains(option)) {
                        continue;
                    }
                }
                if (option instanceof IntegerOption || option instanceof DoubleOption) {
                    String name = option.getName();
                    // The range is written once, from the FROM option, and only with a target; the
                    // TO option is skipped. A minimum below the largest primer size is raised to
                    // it, and that change stays in the option.
                    if (name.equals(PRODUCT_SIZE + FROM)) {
                        if (isTargetSelected()) {
                            int min = (Integer)option.getValue();
                            if (min < pMax) {
                                option.setValue(pMax);
                            }
                            inputString.append(PRODUCT_SIZE)
                                    .append("=")
                                    .append(PrimerMatchFinder.formatRegionOption(PRODUCT_SIZE, this, 0))
                                    .append("\n");
                        }
                        continue;
                    } else if(name.equals(PRODUCT_SIZE + TO)) {
                        continue; //taken care of above
                    } else if(name.equals(OPTIMAL_PRODUCT_SIZE)) {
                        if(isTargetSelected()) {
                            inputString.append(option.getName()).append("=").append(option.getValue()).append("\n");
                        }
                        continue;
                    } else if(name.equals(PRIMER_COUNT)) {
                        if(!testing) {
                            if(Double.parseDouble("" + option.getValue()) != 0) {
                                inputString.append(option.getName()).append("=").append(option.getValue()).append("\n");
                                continue;
                            }
                        }
                        if(testing) {
                            inputString.append(option.getName()).append("=").append("1").append("\n");
                        }
                        continue;
                    }
                    // Zero values are left out, so setting a numeric option to 0 means Primer3's
                    // own default applies.
                    if(Double.parseDouble("" + option.getValue()) != 0) {
                        inputString.append(option.getName()).append("=").append(option.getValue()).append("\n");
                    }
                } else if (option instanceof StringOption && !option.getValue().equals("")) {
                    inputString.append(option.getName()).append("=").append(option.getValue()).append("\n");
                } else if(option instanceof BooleanOption) {
                    // Booleans are written as 1 or 0 whatever their value.
                    inputString.append(option.getName()).append("=").append(((BooleanOption)option).getValue() ? "1" : "0").append("\n");
                }
            }
        }

        //PRIMER_NUM_NS_ACCEPTED and PRIMER_INTERNAL_OLIGO_NUM_NS are set to the highest value that isn't too many combinations given the spec 2^PRIMER_NUM_NS_ACCEPTED
        int degeneracy = getMaxDegeneracy();
        // floor(log2(degeneracy)), capped at MAX_OLIGO_LENGTH. For example, degeneracy 1 gives 0
        // and 10 gives 3.
        int numAmbiguityCodesAllowed = Math.min(MAX_OLIGO_LENGTH, (int)(Math.log(degeneracy)/Math.log(2)));
        inputString.append("PRIMER_NUM_NS_ACCEPTED=").append(numAmbiguityCodesAllowed).append("\n");
        inputString.append("PRIMER_INTERNAL_OLIGO_NUM_NS=").append(numAmbiguityCodesAllowed).append("\n");

        for (PrimerAnnotationGenerator.PrimerCandidate candidate : candidates) {
            String seq = candidate.sequence;

            if (!seq.equals("")) {
                // Region values are formatted against the source document's length when there is
                // one, and otherwise against the candidate's text length.
                int len = candidate.source != null ? candidate.source.getSequenceLength() : seq.length();

                inputString.append(SEQUENCE).append("=").append(seq).append("\n");
                // Only this object's own options are checked here, not its children, and only
                // enabled options from ignoredOptions are written.
                for (Option option : getOptions()) {
                    if (ignoredOptions.contains(option.getName()) && option.isEnabled() && !excludedOptions.contains(option.getName())) {
                        if (option instanceof IntegerOption || option instanceof DoubleOption) {
                            String name = option.getName();
                            if (name.equals(INCLUDE + FROM)) {
                                if (isTargetSelected()) {
                                    inputString.append(INCLUDE)
                                            .append("=")
                                            .append(PrimerMatchFinder.formatRegionOption(INCLUDE, this, len))
                                            .append("\n");
                                }
                                continue;
                            } else if(name.equals(TARGET + FROM)) {
                                if(isTargetSelected()) {
                                    inputString.append(TARGET)
                                            .append("=")
                                            .append(PrimerMatchFinder.formatRegionOption(TARGET, this, len))
                                            .append("\n");
                                }
                                continue;
                            } else if(name.equals(INCLUDE + TO) || name.equals(TARGET + TO)) {
                                continue;
                            }
                            if(Double.parseDouble("" + option.getValue()) != 0) {
                                inputString.append(option.getName()).append("=").append(option.getValue()).append("\n");
                            }
                        } else if (option instanceof StringOption && !option.getValue().equals("")) {
                            inputString.append(option.getName()).append("=").append(option.getValue()).append("\n");
                        }
                    }
                }
                // The "=" line ends one sequence record; fromString skips such lines.
                inputString.append("=\n");
            }
        }
        return inputString.toString();
    }

    /**
     * Depth-first: an object's own options come before its children's.
     */
    private List<Option> gatherAllOptions() {
        List<Option> options = new ArrayList<Option>();
        addAllChildOptions(options, this);
        return options;
    }

    private static void addAllChildOptions(List<Option> options, Options optionsObj) {
        options.addAll(optionsObj.getOptions());
        for (Options childOptions : optionsObj.getChildOptions().values()) {
            addAllChildOptions(options, childOptions);
        }
    }

    /**
     * Writes every own option with its raw value, enabled or not, and leaves out child options.
     */
    @Override
    public String toString() {
        StringBuffer inputString = new StringBuffer(TASK_TYPE).append("=").append(testing ? TASK_TEST : TASK_DESIGN).append("\n");
        for (Option option : getOptions()) {
            inputString.append(option.getName()).append("=").append(option.getValue()).append("\n");
        }
        return inputString.toString();
    }

    /**
     * Returns the last space-separated word as an int, or -1 if it is not a number. For example,
     * "too many Ns 12" gives 12. Input containing a comma is rejected.
     */
    private int parseNumberFromExplain(String part) {
        if(part.contains(",")) {
            throw new IllegalArgumentException("can only parse one part of explain output");
        }
        String[] split = part.split(" ");
        if(split.length > 0) {
            try {
                return Integer.parseInt(split[split.length-1]);
            } catch(NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Adds every selected sequence of oligo length to the task panel's list, once each, so oligos
     * are never used as targets.
     */
    public List<AnnotatedDocumentWrapper> getNonTargetSequences() throws DocumentOperationException {
        if(taskInput == null) return new ArrayList<AnnotatedDocumentWrapper>(); //no task input without the panel, e.g. when using the gateway
        List<AnnotatedDocumentWrapper> nonTargetSequences = taskInput.getNonTargetSequences();
        for(AnnotatedDocumentWrapper doc : selectedSequences) {
            if(doc.getSequenceLength() <= MAX_OLIGO_LENGTH) {
                if(!nonTargetSequences.contains(doc)) {
                    nonTargetSequences.add(doc);
                }
            }
        }
        return nonTargetSequences;
    }

    /**
     * Index 0 drops the number marker completely; other indices become "_n". An index of -1
     * throws.
     */
    public String getOptionValue(String optionType, String label, int explainAmount) {
        int n = explainAmount;
        if(n == -1) {
            throw new RuntimeException("output number not found: " + n);
        }
        label = label.replaceAll(TYPE_MARKER, optionType);
        label = label.replaceAll(NUMBER_MARKER, n == 0 ? "" : "_" + n);
        return getValueAsString(label);
    }

    /**
     * Loads lines of the form key=value. Blank lines and "=" lines are skipped, and a line with
     * more than one "=" is rejected. Unknown keys become integer options when the value parses as
     * an integer and string options otherwise. For example, an unknown "PRIMER_LEFT_TM=59.8"
     * becomes a string option holding "59.8".
     */
    public void fromString(String input) throws IOException {
        BufferedReader in = new BufferedReader(new StringReader(input));
        String line = in.readLine();
        while (line != null) {
            if ((line.trim().length() == 0) || line.trim().equals("=")) {
                line = in.readLine();
                continue;
            }
            if (!line.contains("=")) {
                throw new IOException("Invalid line in primer options (doesnt contain '='):\n" + line);
            }
            String[] parts = line.split("=");
            try {
                // "KEY=" splits into one part, so the key is given 0, or "" if that fails.
                if(parts.length == 1) {
                    if (!setValue(parts[0], 0)) {
                        addIntegerOption(parts[0], "", 0).restoreDefault();
                    }
                } else if(parts.length == 2) {
                    if(!setValue(parts[0], parts[1])) {
                        addIntegerOption(parts[0], "", Integer.parseInt(parts[1])).restoreDefault();
                    }
                } else {
                    throw new IOException("More than one '=' on line: " + line);
                }
            } catch (NumberFormatException e) {
                if(parts.length == 1) {
                    if (!setValue(parts[0], "")) {
                        addStringOption(parts[0], "", "").restoreDefault();
                    }
                } else if(parts.length == 2) {
                    if(!setValue(parts[0], parts[1])) {
                        addStringOption(parts[0], "", parts[1]).restoreDefault();
                    }
                } else {
                    throw new IOException("More than one '=' on line: " + line);
                }
            }
            line = in.readLine();
        }
    }

    public boolean usingGUI() {
        return guiMode;
    }

    /**
     * Copies the current non-target list into a new list.
     */
    protected void findExcludedSequences() throws DocumentOperationException {
        List<AnnotatedDocumentWrapper> excludedSequences = new ArrayList<AnnotatedDocumentWrapper>();
        excludedSequences.addAll(getNonTargetSequences());
        excluded = excludedSequences;
    }

    public List<AnnotatedDocumentWrapper> getExcludedSequences() throws DocumentOperationException {
        if(excluded == null) return new ArrayList<AnnotatedDocumentWrapper>();
        return excluded;
    }

    public List<AnnotatedDocumentWrapper> getSelectedSequences() {
        return selectedSequences;
    }

    /**
     * Fixed Primer3 settings stored as non-empty strings, so toString(candidates) always writes
     * them, except the empty mishybridisation library, which is never written.
     */
    private void loadNonUserVisibleOptions() {
        addStringOption("PRIMER_FIRST_BASE_INDEX", "", "1");
        addStringOption("PRIMER_PICK_ANYWAY", "", "0");
        addStringOption("PRIMER_LIBERAL_BASE", "", "1");
        addStringOption("PRIMER_EXPLAIN_FLAG", "", "1");
        addStringOption("PRIMER_MAX_MISPRIMING", "", "12.00"); // *Maximum* allowed weighted similarity with any single sequence in the mispriming library.
        addStringOption("PRIMER_PAIR_MAX_MISPRIMING", "", "24.00"); // *Maximum* allowed summed similarity of a primer pair (one similarity for each primer) with any single sequence in the mispriming library.
        addStringOption("PRIMER_OUTSIDE_PENALTY", "", "0.0");
        addStringOption("PRIMER_DNA_CONC", "", "50.0");  // nanomolar
        addStringOption("PRIMER_LIB_AMBIGUITY_CODES_CONSENSUS", "", "1");
        addStringOption("PRIMER_MIN_QUALITY", "", "0");
        addStringOption("PRIMER_MIN_END_QUALITY", "", "0");
        addStringOption("PRIMER_QUALITY_RANGE_MIN", "", "0");
        addStringOption("PRIMER_QUALITY_RANGE_MAX", "", "100");
        addStringOption("PRIMER_WT_REP_SIM", "", "0.0");
        addStringOption("PRIMER_WT_SEQ_QUAL", "", "0.0");
        addStringOption("PRIMER_WT_END_QUAL", "", "0.0");
        addStringOption("PRIMER_WT_POS_PENALTY", "", "0.0");
        addStringOption("PRIMER_PAIR_WT_REP_SIM", "", "0.0");
        addStringOption("PRIMER_INTERNAL_OLIGO_MISHYB_LIBRARY", "", "");
        addStringOption("PRIMER_INTERNAL_OLIGO_MAX_MISHYB", "", "12.00"); // similar to PRIMER_*_MAX_MISPRIMING
        addStringOption("PRIMER_INTERNAL_OLIGO_MIN_QUALITY", "", "0");
        addStringOption("PRIMER_INTERNAL_OLIGO_SALT_CONC", "", "50.0"); // NM monovalent cations
        addStringOption("PRIMER_INTERNAL_OLIGO_DNA_CONC", "", "50.0");  // NM
        addStringOption("PRIMER_IO_WT_REP_SIM", "", "0.0");
        addStringOption("PRIMER_IO_WT_SEQ_QUAL", "", "0.0");
    }
    /**
     * Must run after loadRegionsInputOptions, because it links inversePCR to targetEnable. The
     * listener unticks the target whenever inverse PCR is on and is called once to apply the
     * starting state. Inverse PCR cannot be changed when testing.
     */
    private void loadAmbiguityOptions(boolean onAlignmentDesign) {
        maxDegeneracy = addIntegerOption(DEGENERACY, "", 1, 1, Integer.MAX_VALUE);
        maxDegeneracy.setDescription(Primer3OptionDescriptions.getDescription(DEGENERACY));
        if(!onAlignmentDesign) { //these are put at the same place if there is an alignment so they are not needed
            ambiguityOptions.put(DEGENERACY, maxDegeneracy);
        }

        IntegerOption maxNonExactOption = addIntegerOption(NUM_NON_EXACT, "", 1, 1, MAX_OLIGO_LENGTH);
        maxNonExactOption.setDescription(Primer3OptionDescriptions.getDescription(NUM_NON_EXACT));
        ambiguityOptions.put(NUM_NON_EXACT, maxNonExactOption);


        enableMaxDegeneracy = addBooleanOption(DEGENERACY + ENABLE, "Allow degeneracy:", false);
        enableMaxDegeneracy.setDescription(Primer3OptionDescriptions.getDescription(enableMaxDegeneracy.getName()));
        enableMaxDegeneracy.addDependent(maxDegeneracy, true);

        BooleanOption maxNonMatchLabel = addBooleanOption(NUM_NON_EXACT + ENABLE, "Maximum mismatches:", false);
        maxNonMatchLabel.setDescription(Primer3OptionDescriptions.getDescription(maxNonMatchLabel.getName()));
        ambiguityOptions.put(maxNonMatchLabel.getName(), maxNonMatchLabel);
        maxNonMatchLabel.addDependent(maxNonExactOption, true);

        // Default mismatch window is 40 to 60 percent, each end limited to 1-100.
        final IntegerOption fromOption = addIntegerOption(MISMATCHES_FROM, "", 40, 1, 100);

        ambiguityOptions.put(MISMATCHES_FROM, fromOption);

        final IntegerOption toOption = addIntegerOption(MISMATCHES_TO, "", 60, 1, 100);
        ambiguityOptions.put(MISMATCHES_TO, toOption);


        final BooleanOption limitMismatchRegion = addBooleanOption(LIMIT_MISMATCHES, "Only allow mismatches in the region between ", false);
        ambiguityOptions.put(LIMIT_MISMATCHES, limitMismatchRegion);

        limitMismatchRegion.addDependent(fromOption, true);
        limitMismatchRegion.addDependent(toOption, true);

        //this is the option for inversePCR
        inversePCR = addBooleanOption(INVERSE, "Inverse PCR", false);
        inversePCR.setDisabledValue(false);
        ambiguityOptions.put(inversePCR.getName(), inversePCR);

        inversePCR.addDependent(targetEnable, false);
        //listener for inversePCR to untick the target enable checkbox when inverse PCR is ticked
        final SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                if(targetEnable.getValue() && inversePCR.getValue()) {
                    targetEnable.setValue(!inversePCR.getValue());
                }
            }
        };
        inversePCR.addChangeListener(listener);
        inversePCR.setEnabled(!testing);
        listener.objectChanged();
    }

    /**
     * Makes the spinner as wide as a 5-column text field and places it beside the "Allow
     * degeneracy" checkbox.
     */
    OptionsPanel getMaximumDegeneracyComponent() {
        JTextField sizeField = new JTextField(5);
        JSpinner degeneracySpinner = ((JSpinner) maxDegeneracy.getComponent());
        degeneracySpinner.setPreferredSize(sizeField.getPreferredSize());
        degeneracySpinner.setMinimumSize(sizeField.getPreferredSize());
        OptionsPanel degeneracyOptionsPanel = new OptionsPanel();
        degeneracyOptionsPanel.addTwoComponents(enableMaxDegeneracy.getComponent(), degeneracySpinner, false, false);
        return degeneracyOptionsPanel;
    }

    /**
     * The action key starts as "pick_pcr_primers" and the task panel rewrites it during
     * validation. Typed sequence inputs ignore restore-default and restore-preference, so they are
     * kept. TEST_ALL_PRIMERS follows the test radio and is true only for the pairs search.
     */
    private void loadTaskInputOptions() {
        addStringOption(ACTION_KEY, "","pick_pcr_primers");
        String[] inputLabels = new String[] {LEFT_INPUT, RIGHT_INPUT, PROBE_INPUT};
        for(String currentLabel : inputLabels) {
            StringOption newOption = addStringOption(currentLabel, "", "");
            newOption.setRestoreDefaultApplies(false);
            newOption.setRestorePreferenceApplies(false);
        }
        addBooleanOption(TEST_ALL_PRIMERS, "Test All Selected Primers", false);
        addBooleanOption(DO_LEFT, "Forward Primer", true);
        addBooleanOption(DO_RIGHT, "Reverse Primer", true);
        addBooleanOption(DO_PROBE, "DNA Probe", false);

        OptionValue[] isExisting = new OptionValue[2];
        isExisting[0] = new OptionValue(PARTNER, PARTNER);
        isExisting[1] = new OptionValue(PROBE, PROBE);
        useExistingTasks = addRadioOption(USE_EXISTING, "", isExisting, isExisting[0], Alignment.VERTICAL_ALIGN);

        OptionValue[] isTesting = new OptionValue[3];
        isTesting[0] = new OptionValue(NORMAL_TEST,NORMAL_TEST);
        isTesting[1] = new OptionValue(TEST_ALL,TEST_ALL);
        isTesting[2] = new OptionValue(TEST_ALL_PAIRS,TEST_ALL_PAIRS);
        testTasks = addRadioOption(TEST, "", isTesting, isTesting[0], Alignment.VERTICAL_ALIGN);
        
        SimpleListener methodListener = new SimpleListener() {
            public void objectChanged() {
                setValue(TEST_ALL_PRIMERS, getValueAsString(TEST).equals(TEST_ALL_PAIRS));
            }
        };
        testTasks.addChangeListener(methodListener);
        methodListener.objectChanged();
        
        // Must follow loadRegionsInputOptions, which creates outputCountOption.
        outputCountOption.setEnabled(!testing);
    }

    /**
     * Every bound comes from maxAllowedToIndex, which must be set before this runs. Product
     * defaults of 100 and 1000 are capped at it, so a shortest target of 600 gives 100-600.
     */
    private void loadRegionsInputOptions() {
        IntegerOption includeFrom = addIntegerOption(INCLUDE + FROM, "Included region minimum", 1, 1, maxAllowedToIndex);
        IntegerOption includeTo = addIntegerOption(INCLUDE + TO, "Included region maximum", maxAllowedToIndex, 1, maxAllowedToIndex);
        includeFrom.setDescription(Primer3OptionDescriptions.getDescription(includeFrom.getName()));
        includeTo.setDescription(Primer3OptionDescriptions.getDescription(includeTo.getName()));
        regionsInputOptions.put(includeFrom.getName(), includeFrom);
        regionsInputOptions.put(includeTo.getName(), includeTo);
        // For circular targets the included and target min/max pairs are not checked, so a "from"
        // above its "to" passes that check.
        if (!workingWithCircular) {
            minMaxOptOptions.add(new Option[] { includeFrom, includeTo });
        }

        IntegerOption targetFrom = addIntegerOption(TARGET + FROM, "Target region minimum", 1, 1, maxAllowedToIndex);
        IntegerOption targetTo = addIntegerOption(TARGET + TO, "Target region maximum", maxAllowedToIndex, 1, maxAllowedToIndex);
        targetFrom.setDescription(Primer3OptionDescriptions.getDescription(targetFrom.getName()));
        targetTo.setDescription(Primer3OptionDescriptions.getDescription(targetTo.getName()));
        regionsInputOptions.put(targetFrom.getName(), targetFrom);
        regionsInputOptions.put(targetTo.getName(), targetTo);
        if (!workingWithCircular) {
            minMaxOptOptions.add(new Option[] { targetFrom, targetTo });
        }

        // Hidden; written inside each sequence record when it is non-empty.
        StringOption excludeAnnotation = addStringOption(EXCLUDE, "Excluded Regions", "", null);
        excludeAnnotation.setVisible(false);

        int prodFromValue = 100;
        int prodToValue = 1000;
        if (prodFromValue > maxAllowedToIndex) {
            prodFromValue = maxAllowedToIndex;
        }
        if (prodToValue > maxAllowedToIndex) {
            prodToValue = maxAllowedToIndex;
        }
        IntegerOption productFrom = addIntegerOption(PRODUCT_SIZE + FROM, "Product size minimum", prodFromValue, 1, maxAllowedToIndex);
        IntegerOption productTo = addIntegerOption(PRODUCT_SIZE + TO, "Product size maximum", prodToValue, 1, maxAllowedToIndex);
        productFrom.setDescription(Primer3OptionDescriptions.getDescription(productFrom.getName()));
        productTo.setDescription(Primer3OptionDescriptions.getDescription(productTo.getName()));
        regionsInputOptions.put(productFrom.getName(), productFrom);
        regionsInputOptions.put(productTo.getName(), productTo);
        // The product range pair is always checked, circular or not.
        minMaxOptOptions.add(new Option[] { productFrom, productTo });

        IntegerOption optimalProductSize = addIntegerOption(OPTIMAL_PRODUCT_SIZE, "", 1, 1, maxAllowedToIndex);
        optimalProductSize.setDescription(Primer3OptionDescriptions.getDescription(OPTIMAL_PRODUCT_SIZE));
        regionsInputOptions.put(optimalProductSize.getName(), optimalProductSize);

        outputCountOption = addIntegerOption(PRIMER_COUNT, "", 5, 1, Integer.MAX_VALUE);
        outputCountOption.setDescription(Primer3OptionDescriptions.getDescription(PRIMER_COUNT));
        regionsInputOptions.put(outputCountOption.getName(), outputCountOption);

        //enable checkboxes for the included region, target region and product size options

        BooleanOption includeRegion = addBooleanOption(INCLUDE + ENABLE, "Included Region:", false);
        includeRegion.setDescription("Tick to enable the ability to specify a range that your primers must be inside");
        regionsInputOptions.put(includeRegion.getName(), includeRegion);
        includeRegion.addDependent(includeFrom, true);
        includeRegion.addDependent(includeTo, true);

        targetEnable = addBooleanOption( TARGET + ENABLE, "Target Region:", false);
        // The target box starts unticked and reads false while disabled.
        targetEnable.setDisabledValue(false);
        targetEnable.setDescription("Tick to enable the ability to specify a target range where your primers must surround");
        regionsInputOptions.put(targetEnable.getName(), targetEnable);
        targetEnable.addDependent(targetFrom, true);
        targetEnable.addDependent(targetTo, true);

        // The only region checkbox ticked by default.
        BooleanOption prodRange = addBooleanOption(PRODUCT_SIZE + ENABLE, "Product Size Between:", true);
        prodRange.setDescription("Tick to enable the ability to specify the size of your product");
        regionsInputOptions.put(prodRange.getName(), prodRange);
        prodRange.addDependent(productFrom, true);
        prodRange.addDependent(productTo, true);

        BooleanOption prodOpt = addBooleanOption(OPTIMAL_PRODUCT_SIZE + ENABLE, "Optimal Product Size:", false);
        prodOpt.setDescription("Tick to enable the ability to specify an optimal product size");
        regionsInputOptions.put(prodOpt.getName(), prodOpt);
        prodOpt.addDependent(optimalProductSize, true);

        addBooleanOption(TEST_PAIR, "Test the two selected primers against each other",false);
    }

    public void setForwardPrimerDoc(AnnotatedDocumentWrapper forwardPrimerDoc) {
        this.forwardPrimerDoc = forwardPrimerDoc;
    }
    public void setReversePrimerDoc(AnnotatedDocumentWrapper reversePrimerDoc) {
        this.reversePrimerDoc = reversePrimerDoc;
    }
    public void setProbeDoc(AnnotatedDocumentWrapper probeDoc) {
        this.probeDoc = probeDoc;
    }

    public AnnotatedDocumentWrapper getForwardPrimerDoc() {
        return forwardPrimerDoc;
    }
    public AnnotatedDocumentWrapper getReversePrimerDoc() {
        return reversePrimerDoc;
    }
    public AnnotatedDocumentWrapper getProbeDoc() {
        return probeDoc;
    }

    public int getMaxAllowedToIndex() {
        return maxAllowedToIndex;
    }

    /**
     * Returns 1, meaning no degenerate bases allowed, unless degeneracy is enabled.
     */
    public int getMaxDegeneracy() {
        Boolean enabled = (Boolean) getValue(DEGENERACY + ENABLE);
        if (enabled) {
            return Integer.parseInt(getValueAsString(DEGENERACY));
        }
        return 1;
    }

    public boolean isTargetSelected() {
        return isTargetSelected;
    }

    /**
     * True only in testing with either "search saved primers" choice selected.
     */
    public boolean isTestingAllPrimers() {
        return testing && (getValueAsString(TEST).equals(TEST_ALL_PAIRS) || getValueAsString(TEST).equals(TEST_ALL));
    }

    public boolean usingNumPrimers() {
        return outputCountOption.isEnabled();
    }

    public Class getPreferenceClass() {
        return preferenceClass;
    }

    /**
     * Runs only when the selection differs from the one saved in PREV_SELECTION, so reopening with
     * the same selection keeps the user's edits. It changes 0-based residues to 1-based and wraps
     * an end past maxAllowedToIndex. For example, with a length of 1000, residues 950 to 1049 give
     * from 951 and to 50. With no selection range the target is turned off.
     */
    private void setRegionOptionsUsingSelectionRange() {

        if (selectionRange != null && !selectionRange.toString().equals(getValueAsString(PREV_SELECTION))) {
            targetEnable.setValue(true);
            setValue(INCLUDE + FROM, selectionRange.getFirstSelectedResidue() + 1);
            setValue(TARGET + FROM, selectionRange.getFirstSelectedResidue() + 1);

            if (selectionRange.getLastSelectedResidue() >= getMaxAllowedToIndex()) {
                setValue(INCLUDE + TO, (selectionRange.getLastSelectedResidue() - getMaxAllowedToIndex()) + 1);
                setValue(TARGET + TO, (selectionRange.getLastSelectedResidue() - getMaxAllowedToIndex()) + 1);
            } else {
                setValue(INCLUDE + TO, selectionRange.getLastSelectedResidue() + 1);
                setValue(TARGET + TO, selectionRange.getLastSelectedResidue() + 1);
            }
        } else if (selectionRange == null) {
            targetEnable.setValue(false);
        }
        setValue(PREV_SELECTION, selectionRange != null ? selectionRange.toString() : "");
    }

    public Action getSaltConcentrationAction() {
        return saltConcentrationAction;
    }
}
