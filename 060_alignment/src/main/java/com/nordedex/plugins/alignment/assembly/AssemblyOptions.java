/*
 * Builds and manages the options for one sequence assembly run. It finds the installed assemblers,
 * sorts them into de novo and reference choices, and lays out Data, Method, optional Trim and
 * Results sections. Change listeners attached in the constructor all lead to
 * algorithmOrReferenceSequenceOrReassembleMayHaveChanged. That method picks the current assembler
 * entry, shows only its options, switches dependent result and consensus controls, and shows a
 * warning when the assembler cannot run in the chosen location. Public getters turn the widget
 * state into what the assembly needs: reference sequences, name-based groups of input entries,
 * consensus settings and the output name prefix or folder, which is computed on the client when
 * values are accepted and then kept in a hidden option.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.privateapi.CommonUtilities;
import com.nordedex.geneious.privateApi.plugin.GeneiousServerService;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Most handlers and getters read currentAlgorithm without a null check. It is first set when the
 * constructor calls algorithmOrReferenceSequenceOrReassembleMayHaveChanged near its end, so no
 * such handler may run before that call.
 */
public final class AssemblyOptions extends Options {

    /**
     * Sanger and non-Sanger runs pass different suffixes to the Options super constructor, so each
     * kind of run keeps its own set of stored option values. Sanger runs use the empty suffix.
     */
    private static String getPreferencesSuffix(boolean sangerSeq) {
        return sangerSeq ? "" : "nonSanger";
    }

    /**
     * Keys under which the constructor registers the data and method child options.
     */
    public static final String DATA_SECTION = "data";
    public static final String METHOD_SECTION = "method";

    /**
     * Null when DocumentTypes reports that not every selected document can be trimmed. Every use
     * below checks for null first.
     */
    private final TrimOptionsForAssembly trimOptions;
    private final Options.BooleanOption useReferenceSequence;
    private final Options.ComboBoxOption<PotentialReferenceSequenceValue> referenceSequence;
    /**
     * These three stay null when any input document is an alignment, because name-based grouping
     * is then not offered. isAssembleByName and getSplitIndexToGroupBy handle that null.
     */
    private final Options.BooleanOption groupAssemblies;
    private final Options.ComboBoxOption namePartOption;
    private final Options.EditableComboBoxOption nameSeperatorOption;
    private final Options.BooleanOption resultsInSubFolderOption;
    private final Options.StringOption assemblyNameReference;
    private final Options.StringOption assemblyNameDeNovo;
    private final Options.BooleanOption saveReportOption;

    /**
     * One entry per unique assembler id. If the assembler could not build its options, the entry
     * holds an empty Options and the exception message, and canRunAlgorithmInLocation then reports
     * that message as the reason the assembler cannot run.
     */
    private static class AssemblyImplementationEntry {
        boolean isDeNovo;
        Assembler implementation;
        Options options;
        String errorMessage;

        private AssemblyImplementationEntry(boolean isDeNovo, Assembler implementation, Options options, String errorMessage) {
            this.isDeNovo = isDeNovo;
            this.implementation = implementation;
            this.options = options;
            this.errorMessage = errorMessage;
        }
    }

    /**
     * Entry for the assembler selected in whichever chooser is currently visible. It is looked up
     * by id in assemblyImplementations on every relevant change.
     */
    AssemblyImplementationEntry currentAlgorithm;
    /**
     * Each chooser lists every unique assembler id. Assemblers of the other kind appear as
     * placeholder values whose description contains "assembly only", and checkAlgorithmEnabled
     * keeps those disabled.
     */
    Options.ComboBoxOption<Options.OptionValue> algorithmOptionDeNovo;
    Options.ComboBoxOption<Options.OptionValue> algorithmOptionReference;
    private boolean hasTrimAnnotations;
    private Options.BooleanOption saveUnusedReads;
    private Options.BooleanOption limitGeneratedContigs;
    private Options.IntegerOption generatedContigsLimit;
    private Options.Option limitContigsLabel1;
    private Options.Option limitContigsLabel2;
    /**
     * Count of nucleotide sequences in the selection. The threshold of 100 used by
     * isLotsOfSequences and checkLimitContigsVisibility is compared against this value.
     */
    private final long numberOfSequences;
    private Options.BooleanOption generateContigs;
    private Options.BooleanOption generateConsensusSequencesDeNovo;
    private Options.BooleanOption generateConsensusSequencesReference;
    private Options.ButtonOption consensusOptionsButtonDeNovo, consensusOptionsButtonReference;
    /**
     * A single Options object holding the consensus source radio and both ConsensusOptions. The de
     * novo and the reference Options buttons both open this same object, and visibility decides
     * which ConsensusOptions is shown.
     */
    private Options consensusOptionsIncludingRadioButton;
    private ConsensusOptions consensusOptionsReference;
    private ConsensusOptions consensusOptionsDeNovo;
    private Options.RadioOption<Options.OptionValue> consensusSource;
    private Options.BooleanOption reassembleData;
    private final OperationLocationOptions locationOptions;
    private final WritableDatabaseService resultsLocation;
    private Options.LabelOption warningLabel;
    /**
     * Keyed by unique assembler id. This is a HashMap, so loops over its values, including the
     * order in which method child options and advanced panels are added, do not follow the
     * installation order.
     */
    private Map<String,AssemblyImplementationEntry> assemblyImplementations = new HashMap<String, AssemblyImplementationEntry>();
    private Options dataOptions;
    private Options methodOptions;
    private Options resultOptions;

    /**
     * Throws DocumentOperationException when no assembler is installed, or when there is no
     * assembler of one kind. The order of the steps matters: fields read by the change handlers
     * are all created before the first explicit call of
     * algorithmOrReferenceSequenceOrReassembleMayHaveChanged.
     */
    public AssemblyOptions(AnnotatedPluginDocument[] selectedDocuments, boolean sangerSeq, OperationLocationOptions locationOptions, WritableDatabaseService resultsLocation) throws DocumentOperationException {
        super(AssemblyOptions.class, getPreferencesSuffix(sangerSeq));

        this.locationOptions = locationOptions;
        this.resultsLocation = resultsLocation;
        // Computed before the trim options are built, because TrimOptionsForAssembly and the
        // consensus and contig-limit defaults depend on it.
        this.numberOfSequences = AssemblerInput.getNumberOfNucleotideSequences(Arrays.asList(selectedDocuments));

        // The sections are registered in the order data, method, trim (when present) and results.
        // createPanel arranges them itself rather than relying on this order.
        dataOptions = addChildOptions(DATA_SECTION, "Data", "");
        methodOptions = addChildOptions(METHOD_SECTION, "Method", "");
        DocumentTypes documentTypes = new DocumentTypes(selectedDocuments);
        hasTrimAnnotations = documentTypes.hasTrimAnnotations();

        trimOptions = getAndAddTrimOptions(documentTypes, sangerSeq, numberOfSequences);
        resultOptions = addChildOptions("results", "Results", "");

        // Must be assigned before getAssemblyNameBasedOnReferenceSequence reads the field when the
        // reference assembly name option is created.
        this.selectedDocuments = selectedDocuments;

        List<Assembler> assemblyImplementations = new ArrayList<Assembler>();
        assemblyImplementations.addAll(PluginUtilities.getAssemblers());
        List<Options.OptionValue> deNovoAlgorithms = new ArrayList<Options.OptionValue>();
        List<Options.OptionValue> referenceAlgorithms = new ArrayList<Options.OptionValue>();

        Options.OptionValue defaultDeNovoAlgorithm = null, defaultReferenceAlgorithm = null;
        Set<String> uniqueIds = new HashSet<String>();

        PotentialReferenceSequenceValue mostLikelyReferenceSequence = documentTypes.getMostLikelyReferenceSequence();

        List<PotentialReferenceSequenceValue> potentialReferenceSequenceValues = new ArrayList<PotentialReferenceSequenceValue>();
        potentialReferenceSequenceValues.addAll(documentTypes.getPotentialReferenceSequences());

        // With no candidate references, a single placeholder value is added so that the reference
        // combo box and defaultReferenceSequence always have an entry to use.
        if(potentialReferenceSequenceValues.size() == 0) {
            potentialReferenceSequenceValues.add(new PotentialReferenceSequenceValue(null, 0, null, 0));
        }

        PotentialReferenceSequenceValue defaultReferenceSequence = potentialReferenceSequenceValues.get(0);

        Options.OptionValue firstDeNovoAssembler = null;
        Options.OptionValue firstReferenceAssembler = null;
        // Each assembler gets its options built before the duplicate-id check. Only the first
        // assembler seen with a given id is put into the chooser lists and into the map.
        for (Assembler assemblyImplementation : assemblyImplementations) {

            // An assembler counts as de novo only when it reports NoReferenceSequence support.
            // Single and multiple reference support both count as reference assemblers.
            boolean isDeNovo = assemblyImplementation.getReferenceSequenceSupport() == Assembler.ReferenceSequenceSupport.NoReferenceSequence;

            // De novo assemblers are given the input properties for no reference, while reference
            // assemblers get the properties for the default (first) candidate reference.
            AssemblerInput.Properties inputProperties = documentTypes.getPropertiesForReferenceSequence(isDeNovo ? null : defaultReferenceSequence);

            String errorMessage = null;
            Options options;
            // A failure here does not stop construction. The message is kept in the entry so that
            // the assembler can still be listed but is reported as unable to run.
            try {
                options = assemblyImplementation.getOptions(locationOptions, inputProperties);
            } catch (DocumentOperationException e) {
                errorMessage = e.getMessage();
                options = new Options(this.getClass());
            }
            // Reference assemblers keep a handle to the Properties object they were given. The
            // reference-sequence listener later updates these objects in place when the user picks
            // another reference.
            if(!isDeNovo) {
                propertiesProvidedToReferenceAssemblyAlgorithms.add(inputProperties);
            }

            AssemblyImplementationEntry entry = new AssemblyImplementationEntry(isDeNovo, assemblyImplementation, options, errorMessage);

            String id = assemblyImplementation.getUniqueId();
            // Set.add returns false for an id already seen. Later assemblers with that id are
            // reported in a dialog and skipped, so the map and the lists hold only the first.
            if(!uniqueIds.add(id)) {
                Dialogs.showMessageDialog("There is more than 1 assembly implementation with id " + id + ". Ignoring duplicate implementations");
                continue;
            }
            String description = assemblyImplementation.getName();
            Options.OptionValue optionValue = new Options.OptionValue(id, description);
            // The default becomes the last "Geneious."-prefixed assembler of each kind in
            // iteration order, since later matches overwrite earlier ones. Without such an
            // assembler the first of each kind is used instead.
            boolean isGeneiousAssembler = id.startsWith("Geneious.");
            // Ids ending in ".deNovo" or ".reference" do not get a disabled placeholder in the
            // other chooser. For example, "X.deNovo" appears only in the de novo list, while a
            // plain "X" de novo assembler also shows as a disabled "de novo assembly only" item in
            // the reference list.
            boolean hasBothTypes = id.endsWith(".deNovo") || id.endsWith(".reference");
            if(isDeNovo) {
                if(firstDeNovoAssembler == null) {
                    firstDeNovoAssembler = optionValue;
                }
                deNovoAlgorithms.add(optionValue);
                if(isGeneiousAssembler) {
                    defaultDeNovoAlgorithm = optionValue;
                }
                if(!hasBothTypes) {
                    referenceAlgorithms.add(new Options.OptionValue(id, description, "de novo assembly only", false));
                }
            }
            else {
                if(firstReferenceAssembler == null) {
                    firstReferenceAssembler = optionValue;
                }
                referenceAlgorithms.add(optionValue);
                if(isGeneiousAssembler) {
                    defaultReferenceAlgorithm = optionValue;
                }
                if(!hasBothTypes) {
                    deNovoAlgorithms.add(new Options.OptionValue(id, description, "reference sequence assembly only", false));
                }
            }
            // The placeholder value and the real value share the id, so whichever one is selected,
            // the lookup by id reaches this entry.
            this.assemblyImplementations.put(id, entry);
        }

        // A container for the two choosers and the warning label, nested under the method section.
        Options algorithmOptions = new Options(this.getClass());
        methodOptions.addChildOptions("algorithm", "", "", algorithmOptions);

        // At least one assembler of each kind is required, since both choosers must have a real
        // default value.
        if(firstReferenceAssembler == null && firstDeNovoAssembler == null) {
            throw new DocumentOperationException("There are no assemblers installed");
        }
        if(firstReferenceAssembler == null) {
            throw new DocumentOperationException("There are no reference assemblers installed");
        }
        if(firstDeNovoAssembler == null) {
            throw new DocumentOperationException("There are no de novo assemblers installed");
        }

        // Falls back to the first assembler of each kind when no "Geneious."-prefixed one was
        // found.
        if(defaultDeNovoAlgorithm == null) {
            defaultDeNovoAlgorithm = firstDeNovoAssembler;
        }
        if(defaultReferenceAlgorithm == null) {
            defaultReferenceAlgorithm = firstReferenceAssembler;
        }

        algorithmOptionDeNovo = (ComboBoxOption<Options.OptionValue>) algorithmOptions.addComboBoxOption("deNovoAssembly", "Assembler:", deNovoAlgorithms, defaultDeNovoAlgorithm);
        algorithmOptionReference = (ComboBoxOption<Options.OptionValue>) algorithmOptions.addComboBoxOption("referenceAssembly", "Assembler:", referenceAlgorithms, defaultReferenceAlgorithm);

        algorithmOptionDeNovo.setRestoreDefaultApplies(false);
        algorithmOptionReference.setRestoreDefaultApplies(false);

        // Hidden at first. algorithmOrReferenceSequenceOrReassembleMayHaveChanged fills it with
        // the reason the current assembler cannot run and shows it only then.
        warningLabel = algorithmOptions.addLabelWithIcon("Warning", StandardIcons.warning.getIcons());
        warningLabel.setVisible(false);
        // The whole chooser block is hidden when each list has a single entry. Placeholders count
        // toward these sizes, so one de novo and one reference assembler without both-type ids
        // still show the choosers.
        algorithmOptions.setVisible(deNovoAlgorithms.size() > 1 || referenceAlgorithms.size() > 1);

        // Every assembler's own options are added under its id. They all exist in the method
        // section at once, and only the current entry's options are made visible later.
        for (AssemblyImplementationEntry entry : this.assemblyImplementations.values()) {
            String id = entry.implementation.getUniqueId();
            methodOptions.addChildOptions(id, "", "", entry.options, true);
        }

        // Non-Sanger runs get a grey note about paired reads on one line. The label font is made
        // italic and one point smaller than the default.
        if(!sangerSeq) {
            methodOptions.beginAlignHorizontally(null, false);
            LabelOption pairedReadsLabel = (LabelOption) methodOptions.addLabel("<html><font color='gray'>Note: Paired reads can be set up or changed using <b>Sequence > Set Paired Reads</b>&nbsp;</font></html>");
            JLabel label = (JLabel) pairedReadsLabel.getComponent();
            label.setFont(label.getFont().deriveFont(Font.ITALIC, label.getFont().getSize()-1));
            methodOptions.endAlignHorizontally();
        }

        // Re-assembly is offered only when the inputs include alignments, so reassembleData stays
        // null otherwise and isReassembleData returns false.
        if(documentTypes.isAnyAlignments()) {
            reassembleData = dataOptions.addBooleanOption("reassemble", "Dissolve contigs and re-assemble", selectedDocuments.length == 1);
            reassembleData.setDescription("Extracts the sequences from the input contigs and re-assembles them from scratch. If this " +
                    "is off, existing contigs are used as starting points and assembled together if possible.");
            // With a single input alignment the option is forced on and disabled. Because
            // saveSpecialPreferences stores the value only when it is enabled, this forced value
            // never overwrites the saved choice.
            if(selectedDocuments.length == 1) {
                reassembleData.setValue(true);
                reassembleData.setEnabled(false);
            }
            else {
                // With several inputs, the last saved choice is restored from the preferences
                // node, defaulting to off.
                reassembleData.setValue(getPreferences().getBoolean(PREF_REASSEMBLE, false));
            }
            // Attached after the initial value is set. The handler reads fields such as the
            // consensus options that are created further down, so it must not run before them.
            reassembleData.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    algorithmOrReferenceSequenceOrReassembleMayHaveChanged();
                }
            });
        }

        dataOptions.beginAlignHorizontally(null, false);
        // Checked by default only when DocumentTypes found a likely reference sequence among the
        // inputs.
        useReferenceSequence = dataOptions.addBooleanOption("useReferenceSequence", "Assemble to reference:", mostLikelyReferenceSequence != null);
        String referenceDescription = "<html>Assemble all sequences to one or more reference sequences (instead of to each other).<br>" +
                "To specify multiple reference sequences these need to be grouped together (using<br>" +
                "'Group Sequences into a List...' from the Sequence menu) before selecting them for assembly</html>";
        useReferenceSequence.setDescription(referenceDescription);
        useReferenceSequence.setDisabledValue(false);
        useReferenceSequence.setRestorePreferenceApplies(false);

        // Starts at the first candidate and is moved to the most likely reference when one exists.
        // This happens before the change listener is attached further down, so it does not trigger
        // the renaming handler.
        referenceSequence = (ComboBoxOption<PotentialReferenceSequenceValue>)dataOptions.addComboBoxOption("referenceSequenceName", "", potentialReferenceSequenceValues, defaultReferenceSequence);
        if(mostLikelyReferenceSequence != null) {
            referenceSequence.setValue(mostLikelyReferenceSequence);
        }
        referenceSequence.setDescription(referenceDescription);

        useReferenceSequence.addDependent(referenceSequence, true);
        Option filler = dataOptions.addCustomComponent(new GPanel());
        filler.setSpanningComponent(true);
        dataOptions.endAlignHorizontally();

        // Name-based grouping is left out for alignment inputs, and the three related fields are
        // set to null explicitly because they are final.
        if(documentTypes.isAnyAlignments()) {
            this.groupAssemblies = null;
            this.namePartOption = null;
            this.nameSeperatorOption = null;
        }
        else {
            dataOptions.beginAlignHorizontally(null, false);
            dataOptions.addCustomComponent(new JLabel("")).setFillHorizontalSpace(true);
            this.groupAssemblies = dataOptions.addBooleanOption("groupAssemblies", "Assemble by:", false);
            groupAssemblies.setDescription("Separate sequences in to groups according to their names and assemble each group individually");
            // Offers the first six name parts. The label "1st" stores the zero-based index "0".
            List<Options.OptionValue> namePartValues = getNamePartValues(6);
            this.namePartOption = dataOptions.addComboBoxOption("namePart", "", namePartValues, namePartValues.get(0));
            namePartOption.setDescription("Each name is split into segments by the given separator, then the n-th segment is used to identify the sequence's group");
            dataOptions.addLabel("part of name, separated by");
            // An editable list that defaults to the hyphen label. A typed value that matches no
            // Seperator label is later split on literally through Pattern.quote.
            this.nameSeperatorOption = dataOptions.addEditableComboBoxOption("nameSeparator", "", Seperator.hyphen.label, getPossibleSeperators());
            nameSeperatorOption.setDescription("The character at which each name is split (there should be one of these on either side of the identifier in each name).");
            nameSeperatorOption.setPreferredWidth(60);
            dataOptions.addCustomComponent(new JLabel("")).setFillHorizontalSpace(true);
            dataOptions.endAlignHorizontally();

            groupAssemblies.addDependent(namePartOption, true);
            groupAssemblies.addDependent(nameSeperatorOption, true);
        }

        // One listener is shared by both choosers and the reference checkbox, so switching between
        // de novo and reference mode or changing either assembler runs the same refresh.
        SimpleListener algorithmChangedListener = new SimpleListener() {
            public void objectChanged() {
                algorithmOrReferenceSequenceOrReassembleMayHaveChanged();
            }
        };

        algorithmOptionReference.addChangeListener(algorithmChangedListener);

        algorithmOptionDeNovo.addChangeListener(algorithmChangedListener);
        useReferenceSequence.addChangeListener(algorithmChangedListener);

        resultOptions.beginAlignHorizontally(null, false);
        // The de novo default name is derived from the document names alone. For example, inputs
        // "ABC-01.ab1" and "ABC-02.ab1" give "ABC- Assembly".
        String defaultDeNovoAssemblyName = getDefaultAssemblyName(selectedDocuments, null);
        assemblyNameDeNovo = resultOptions.addStringOption("assemblyNameDeNovo", "Assembly Name", defaultDeNovoAssemblyName);
        assemblyNameDeNovo.setValue(defaultDeNovoAssemblyName);
        String assemblyNameDescription = "All documents generated by the assembler will have their name prefixed with this value, unless they are stored in a sub-folder in which case this specifies the name of the sub-folder.";
        assemblyNameDeNovo.setDescription(assemblyNameDescription);
        resultOptions.endAlignHorizontally();

        resultOptions.beginAlignHorizontally(null, false);
        // The reference default name is derived from the selected reference's name plus "Reference
        // Assembly". It is rewritten whenever the reference changes, replacing any name the user
        // typed.
        assemblyNameReference = resultOptions.addStringOption("assemblyNameReference", "Assembly Name", getAssemblyNameBasedOnReferenceSequence());
        assemblyNameReference.setDescription(assemblyNameDescription);
        resultOptions.endAlignHorizontally();

        resultOptions.beginAlignHorizontally(null, false);
        saveReportOption = resultOptions.addBooleanOption("saveReport", "Save assembly report", CommonUtilities.isMooreaProject());
        saveReportOption.setDescription("Save a separate document that records the fate of each sequence/contig with links to source data");
        resultOptions.addCustomComponent(new JLabel("")).setFillHorizontalSpace(true);
        resultOptions.endAlignHorizontally();

        resultOptions.beginAlignHorizontally(null, false);
        saveUnusedReads = resultOptions.addBooleanOption("saveUnusedReads", "Save list of unused reads", false);
        saveUnusedReads.setDescription("Saves any unassembled reads into a sequence list document. This option will be disabled on algorithms that don't support it.");
        resultOptions.addCustomComponent(new JLabel("")).setFillHorizontalSpace(true);
        resultOptions.endAlignHorizontally();

        resultOptions.beginAlignHorizontally(null, false);
        resultsInSubFolderOption = resultOptions.addBooleanOption("resultsInSubfolder", "Save in sub-folder", CommonUtilities.isMooreaProject());
        resultOptions.addCustomComponent(new JLabel("")).setFillHorizontalSpace(true);
        resultsInSubFolderOption.setDescription("Stores the results in a sub folder matching the assembly name");
        // A sub-folder can only be created when a results location was supplied.
        // evaluateAssemblyNamePrefixOrFolder uses that location to find free folder names.
        resultsInSubFolderOption.setEnabled(resultsLocation != null);
        resultsInSubFolderOption.setDisabledValue(false);
        resultOptions.endAlignHorizontally();

        resultOptions.beginAlignHorizontally(null, false);
        // Disabled for assemblers that produce only consensus sequences, which is decided in
        // algorithmOrReferenceSequenceOrReassembleMayHaveChanged.
        generateContigs = resultOptions.addBooleanOption("generateContigs", "Save contigs", true);
        generateContigs.setDescription("Controls whether the assembly results are saved as contigs. If this is off, then the results can be saved as consensus sequences");
        limitContigsLabel1 = resultOptions.addLabel("(");
        limitGeneratedContigs = resultOptions.addBooleanOption("limitGeneratedContigs", "Maximum", true);
        // Defaults to 10000, accepts values from 100 to Integer.MAX_VALUE, and applies only when
        // limitGeneratedContigs is checked. Otherwise getMaximumNumberOfContigsToGenerate returns
        // Integer.MAX_VALUE.
        generatedContigsLimit =  resultOptions.addIntegerOption("generatedContigsLimit", "", 10000, 100, Integer.MAX_VALUE);
        generatedContigsLimit.setPreferredWidth(70);
        limitGeneratedContigs.addDependent(generatedContigsLimit, true);
        limitContigsLabel2 = resultOptions.addLabel(")");

        generateContigs.addDependent(limitGeneratedContigs, true);
        generateContigs.addDependent(generatedContigsLimit, true);
        generateContigs.addDependent(limitContigsLabel1, true);
        generateContigs.addDependent(limitContigsLabel2, true);
        generateContigs.setDisabledValue(false);

        String limitTooltip = "<html>Geneious is likely to be slow if too many contig documents are generated. Use this setting to limit the output to only the largest contigs.<br>" +
                "Note that during assembly Geneious may report it has found lots of contigs, but these will likely by merged together before the assembly finishes<br>" +
                "and millions of these temporary contigs during assembly won't cause performance problems.</html>";
        limitGeneratedContigs.setDescription(limitTooltip);
        generatedContigsLimit.setDescription(limitTooltip);

        resultOptions.addCustomComponent(new JLabel("")).setFillHorizontalSpace(true);
        resultOptions.endAlignHorizontally();

        // Must be created before createGenerateConsensusOptions, because each Options button is
        // bound to this object through addDependentChildOptions.
        consensusOptionsIncludingRadioButton = createConsensusOptions();
        resultOptions.addChildOptions("consensus", "Consensus Options", "", consensusOptionsIncludingRadioButton, true);

        // Creates the reference row first and then the de novo row. Both must exist before the
        // refresh below, which shows and enables them.
        createGenerateConsensusOptions(false);
        createGenerateConsensusOptions(true);

        // The first call that sets currentAlgorithm and brings every dependent control into line
        // with the initial values.
        algorithmOrReferenceSequenceOrReassembleMayHaveChanged();

        // Brings the contig-limit and name fields in line with the initial values; the listener
        // added at the end keeps them current afterwards.
        checkLimitContigsVisibility();
        checkAssemblyNameSettings();

        // On a new reference, the reference assembly name is reset, and the input properties for
        // the new reference are copied into every Properties object handed to reference
        // assemblers. The state is then refreshed, which may change the single-reference warning.
        referenceSequence.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                setAssemblyNameBasedOnReferenceSequence();
                AssemblerInput.Properties inputProperties = documentTypes.getPropertiesForReferenceSequence(referenceSequence.getValue()); 
                for (AssemblerInput.Properties propertiesProvidedToReferenceAssemblyAlgorithm : propertiesProvidedToReferenceAssemblyAlgorithms) {
                    propertiesProvidedToReferenceAssemblyAlgorithm.setProperties(inputProperties);
                }
                algorithmOrReferenceSequenceOrReassembleMayHaveChanged();
            }
        });
        // Applies the reference-based name once for the value chosen above, since that value was
        // set before this listener existed.
        setAssemblyNameBasedOnReferenceSequence();

        // A change of run location can change whether the current assembler is supported, so the
        // warning and enabled state are recomputed.
        if(locationOptions != null) {
            locationOptions.addLocationChangedListener(new OperationLocationOptions.LocationChangedListener() {
                public void locationChanged(GeneiousService newLocation) {
                    algorithmOrReferenceSequenceOrReassembleMayHaveChanged();
                }
            });
        }
        // A hidden option holding the computed prefix or folder name. Restoring defaults or
        // preferences does not touch it, and it starts empty, so getAssemblyNamePrefixOrFolder
        // computes it afresh unless areValuesGoodEnoughToContinue has stored a value.
        this.assemblyNamePrefixOrFolder = this.addStringOption("assemblyNamePrefixOrFolder", "", "");
        assemblyNamePrefixOrFolder.setRestoreDefaultApplies(false);
        assemblyNamePrefixOrFolder.setRestorePreferenceApplies(false);
        assemblyNamePrefixOrFolder.setValue("");
        assemblyNamePrefixOrFolder.setVisible(false);

        // Any change anywhere in these options rechecks the contig-limit visibility and which
        // assembly name field is shown.
        this.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                checkLimitContigsVisibility();
                checkAssemblyNameSettings();
            }
        });
    }

    private void setAssemblyNameBasedOnReferenceSequence() {
        assemblyNameReference.setValue(getAssemblyNameBasedOnReferenceSequence());
    }

    /**
     * Reads the referenceSequence combo box and the selectedDocuments field, so it can only be
     * used after both are set in the constructor.
     */
    private String getAssemblyNameBasedOnReferenceSequence() {
        return getDefaultAssemblyName(selectedDocuments, referenceSequence.getValue());
    }

    /**
     * The two consensus sources. Which one is selected matters only for assemblers that output
     * both contigs and consensus.
     */
    private final OptionValue consensusFromAssemblyAlgorithm = new OptionValue("assemblyAlgorithm", "Save consensus used by assembler", "Use the consensus sequence generated by the assembler as part of the assembly process");
    private final OptionValue consensusFromContig = new OptionValue("generateFromContig", "Generate new consensus from contig", "Generated the consensus sequence from the contig generated by the assembler");

    private AnnotatedPluginDocument[] selectedDocuments;

    private Options createConsensusOptions() {
        Options options = new Options(this.getClass());
        // Defaults to generating the consensus from the contig. A change re-runs
        // checkConsensusOptionsEnabled, which relies on currentAlgorithm already being set.
        consensusSource = (RadioOption<Options.OptionValue>) options.addRadioOption("consensusSource", "", Arrays.asList(consensusFromAssemblyAlgorithm, consensusFromContig), consensusFromContig, Options.Alignment.VERTICAL_ALIGN);
        consensusSource.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                checkConsensusOptionsEnabled();
            }
        });

        // The reference and de novo consensus settings differ only in the fourth constructor
        // argument. getConsensusOptionsWithoutQuality passes isReferenceSequenceAssembly in that
        // same position.
        consensusOptionsReference = new ConsensusOptions(true, true, false, true, true); 
        consensusOptionsDeNovo = new ConsensusOptions(true, true, false, false, true); 

        options.addChildOptions("consensusOptionsReference", "", "", consensusOptionsReference, true);
        options.addChildOptions("consensusOptionsDeNovo", "", "", consensusOptionsDeNovo, true);
        return options;
    }

    /**
     * The assembler's output support decides first: ContigsOnly always gives true and
     * ConsensusOnly always gives false. Only ContigsAndConsensus falls through to the user's radio
     * choice.
     */
    public boolean isGenerateConsensusFromContig() {
        Assembler.ContigOutputSupport outputSupport = currentAlgorithm.implementation.getContigOutputSupport();
        if(outputSupport == Assembler.ContigOutputSupport.ContigsOnly) {
            return true;
        }
        if(outputSupport == Assembler.ContigOutputSupport.ConsensusOnly) {
            return false;
        }
        return consensusSource.getValue().equals(consensusFromContig);
    }

    private boolean isLotsOfSequences() {
        return numberOfSequences >= 100;
    }

    /**
     * The de novo consensus choice is stored under separate keys for large and small runs,
     * "generateConsensusSequencesDeNovoLots" or "...Few". A choice made for 500 reads therefore
     * does not become the default for 10 reads.
     */
    private String getGenerateConsensusPrefDeNovo() {
        return "generateConsensusSequencesDeNovo" + (isLotsOfSequences() ? "Lots" : "Few");
    }

    /**
     * Builds one horizontal row containing the "Save consensus sequences" checkbox and its Options
     * button, then keeps both in the fields for that mode.
     */
    private void createGenerateConsensusOptions(boolean isDeNovo) {
        resultOptions.beginAlignHorizontally(null, false);
        String suffix = isDeNovo ? "DeNovo" : "Reference";

        // Consensus output is on by default only for de novo runs with at least 100 sequences. The
        // de novo value is then replaced by the stored preference for the matching size class.
        boolean defaultValue = isDeNovo && isLotsOfSequences();

        final Options.BooleanOption booleanOption = resultOptions.addBooleanOption("generateConsensusSequences" + suffix, "Save consensus sequences", defaultValue);
        if(isDeNovo) {
            booleanOption.setValue(getPreferences().getBoolean(getGenerateConsensusPrefDeNovo(), defaultValue));
        }

        booleanOption.setDescription("Controls whether the assembly results are saved as consensus sequences. If this is off, then the results can be saved as contigs instead");
        Options.ButtonOption button = resultOptions.addButtonOption("consensusOptionsButton" + suffix, "", "Options");
        // Both rows point at the one shared consensus options object; which ConsensusOptions
        // inside it is visible follows the assembly mode.
        button.addDependentChildOptions(consensusOptionsIncludingRadioButton, "Consensus Options");

        resultOptions.addCustomComponent(new JLabel("")).setFillHorizontalSpace(true);
        resultOptions.endAlignHorizontally();

        if(isDeNovo) {
            generateConsensusSequencesDeNovo = booleanOption;
            consensusOptionsButtonDeNovo = button;
        }
        else {
            generateConsensusSequencesReference = booleanOption;
            consensusOptionsButtonReference = button;
        }

        booleanOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                checkConsensusOptionsEnabled();
            }
        });
    }

    /**
     * Each Options button is enabled only while its checkbox is ticked. It is shown only in the
     * matching mode and only when the assembler can output contigs.
     */
    private void checkConsensusOptionsEnabled() {
        consensusOptionsButtonReference.setEnabled(generateConsensusSequencesReference.getValue());
        consensusOptionsButtonDeNovo.setEnabled(generateConsensusSequencesDeNovo.getValue());

        Assembler.ContigOutputSupport contigSupport = currentAlgorithm.implementation.getContigOutputSupport();

        boolean showConsensusOptionsButton = contigSupport != Assembler.ContigOutputSupport.ConsensusOnly;

        boolean isReferenceAssembly = useReferenceSequence.getValue();
        consensusOptionsButtonReference.setVisible(isReferenceAssembly && showConsensusOptionsButton);
        consensusOptionsButtonDeNovo.setVisible(!isReferenceAssembly && showConsensusOptionsButton);

        // The source radio is shown only when the assembler offers both contigs and consensus,
        // since otherwise isGenerateConsensusFromContig ignores it.
        consensusSource.setVisible(contigSupport == Assembler.ContigOutputSupport.ContigsAndConsensus);

        // The consensus settings apply only when the consensus is built from a contig. For
        // example, ContigsAndConsensus with "Save consensus used by assembler" selected disables
        // them, while ContigsOnly always enables them.
        boolean generateConsensusEnabled = contigSupport == Assembler.ContigOutputSupport.ContigsOnly || (contigSupport == Assembler.ContigOutputSupport.ContigsAndConsensus && consensusSource.getValue().equals(consensusFromContig));

        consensusOptionsReference.setEnabled(generateConsensusEnabled);
        consensusOptionsDeNovo.setEnabled(generateConsensusEnabled);

        consensusOptionsReference.setVisible(isReferenceAssembly);
        consensusOptionsDeNovo.setVisible(!isReferenceAssembly);
    }

    /**
     * The central refresh. It switches choosers by mode, re-evaluates which chooser entries are
     * allowed, resolves currentAlgorithm, shows only that assembler's options, then updates the
     * result controls and the warning.
     */
    private void algorithmOrReferenceSequenceOrReassembleMayHaveChanged() {
        boolean isReferenceAssembly = useReferenceSequence.getValue();
        this.algorithmOptionReference.setVisible(isReferenceAssembly);
        this.algorithmOptionDeNovo.setVisible(!isReferenceAssembly);

        generateConsensusSequencesReference.setVisible(isReferenceAssembly);
        generateConsensusSequencesDeNovo.setVisible(!isReferenceAssembly);

        // Cleared before the lookup. The lookup by id then sets it, before
        // checkConsensusOptionsEnabled and canRunAlgorithmInLocation read it.
        currentAlgorithm = null;
        String id;
        if(isReferenceAssembly) {
            // Enabled states are recomputed for every entry of the visible chooser, because a
            // change to the re-assemble option can allow or rule out assemblers that cannot take
            // contigs as input.
            for (Options.OptionValue optionValue : algorithmOptionReference.getPossibleOptionValues()) {
                checkAlgorithmEnabled(optionValue);
            }
            id = algorithmOptionReference.getValue().getName();
        }
        else {
            for (Options.OptionValue optionValue : algorithmOptionDeNovo.getPossibleOptionValues()) {
                checkAlgorithmEnabled(optionValue);
            }
            id = algorithmOptionDeNovo.getValue().getName();
        }

        // The chooser value's name is the assembler id, so this resolves to the entry even when a
        // disabled placeholder value is selected.
        currentAlgorithm = this.assemblyImplementations.get(id);
        for (AssemblyImplementationEntry entry : this.assemblyImplementations.values()) {
            boolean visible = currentAlgorithm == entry;
            entry.options.setVisible(visible);
        }

        // The unused-reads option follows providesUnusedReads, and the contig option is disabled
        // only for consensus-only assemblers.
        saveUnusedReads.setEnabled(currentAlgorithm.implementation.providesUnusedReads());
        generateContigs.setEnabled(currentAlgorithm.implementation.getContigOutputSupport() != Assembler.ContigOutputSupport.ConsensusOnly);

        checkConsensusOptionsEnabled();

        // A null reason means the assembler can run; any other value is shown in bold in the
        // warning label.
        String reasonItCantRun = canRunAlgorithmInLocation(currentAlgorithm, getLocation());
        if(reasonItCantRun == null) {
            warningLabel.setVisible(false);
        }
        else {
            warningLabel.setValue("<html><b>" + reasonItCantRun + "</b></html>");
            warningLabel.setVisible(true);
        }

        // While the assembler cannot run, its own options, the result options and any trim options
        // are disabled together. The trim options are also told whether the assembler deals with
        // trim annotations itself.
        boolean enableOptions = reasonItCantRun == null;
        currentAlgorithm.options.setEnabled(enableOptions);
        resultOptions.setEnabled(enableOptions);
        if(trimOptions != null) {
            trimOptions.setEnabled(enableOptions);
            trimOptions.setSelectedAssemblerHandlesTrimAnnotations(currentAlgorithm.implementation.handlesTrimAnnotations());
        }
    }

    /**
     * A chooser entry is disabled when it is a placeholder of the other kind. It is also disabled
     * when existing contigs are kept (re-assembly off) and the assembler does not accept input
     * contigs.
     */
    private void checkAlgorithmEnabled(Options.OptionValue algorithmOption) {
        String id = algorithmOption.getName();
        AssemblyImplementationEntry algorithm = this.assemblyImplementations.get(id);
        // Matches both "de novo assembly only" and "reference sequence assembly only". Real
        // assembler descriptions come from getName, so one containing this text would also be
        // disabled.
        boolean enabled = !algorithmOption.getDescription().contains("assembly only");
        if(reassembleData != null && !reassembleData.getValue() && !algorithm.implementation.supportsInputContigs()) {
            enabled = false;
        }
        algorithmOption.setEnabled(enabled);
    }

    /**
     * Returns null when the entry can run, or else a message. The checks run in a fixed order: Pro
     * licence, options error, reference count, then location, and the first failing check decides
     * the message.
     */
    private String canRunAlgorithmInLocation(AssemblyImplementationEntry implementation, GeneiousRemoteService location) {
        Assembler algorithm = implementation.implementation;

        // Without a Pro licence, a Pro-only assembler is rejected. The message differs when every
        // installed assembler is Pro-only, because then no choice of assembler would help.
        if(algorithm.isProOnly() && !License.isProVersion()) {
            boolean areAllProOnly = true;
            for (AssemblyImplementationEntry entry : assemblyImplementations.values()) {
                if(!entry.implementation.isProOnly()) {
                    areAllProOnly = false;
                }
            }
            if(areAllProOnly) {
                return "Geneious Pro is required for assembly";
            }

            return "Geneious Pro is required for the selected assembler";
        }

        if(implementation.errorMessage != null) {
            return implementation.errorMessage;
        }

        // Assemblers with SingleReferenceSequence support are rejected when the chosen reference
        // value groups more than one sequence.
        if(!currentAlgorithm.isDeNovo && getReferenceSequences().size() > 1 && currentAlgorithm.implementation.getReferenceSequenceSupport() == Assembler.ReferenceSequenceSupport.SingleReferenceSequence) {
            return  "The selected assembler only supports a single reference sequence"; 
        }

        // A null location means running locally. A Geneious server location needs both the
        // assembler's server flag and its id in the server's supported list. Any other remote
        // service type is rejected.
        if(location == null) {
            return algorithm.canRunOnLocalGeneious() ? null : "The selected algorithm is not supported on this computer. Try running it on Geneious server instead";
        }
        else if(location instanceof GeneiousServerService) {
            return algorithm.canRunOnGeneiousServer() && ((GeneiousServerService)location).getSupportedAssemblerIds().contains(algorithm.getUniqueId()) ? null : "The selected algorithm is not supported in the selected location";
        }
        else {
            return "The selected algorithm is not supported in the selected location";
        }

    }

    /**
     * With no location options, this yields null, which canRunAlgorithmInLocation treats as the
     * local computer.
     */
    private GeneiousRemoteService getLocation() {
        return (GeneiousRemoteService)(locationOptions != null ? locationOptions.getSelectedLocation() : null);
    }

    public Assembler getAlgorithm() {
        return currentAlgorithm.implementation;
    }

    public Options getAlgorithmOptions() {
        return currentAlgorithm.options;
    }

    /**
     * The contig limit is offered only for de novo runs of at least 100 sequences; for example, 99
     * de novo reads or any reference run hide all four limit controls.
     */
    private void checkLimitContigsVisibility() {
        boolean visible = !(Boolean) useReferenceSequence.getValue() && numberOfSequences >= 100;
        limitGeneratedContigs.setVisible(visible);
        generatedContigsLimit.setVisible(visible);
        limitContigsLabel1.setVisible(visible);
        limitContigsLabel2.setVisible(visible);
    }

    /**
     * Only the name field of the active mode is shown, matching the field getAssemblyName reads.
     */
    private void checkAssemblyNameSettings() {
        this.assemblyNameDeNovo.setVisible(!this.isReferenceSequenceAssembly());
        this.assemblyNameReference.setVisible(this.isReferenceSequenceAssembly());
    }

    /**
     * Returns null and adds nothing when any document cannot be trimmed. Otherwise the trim
     * options are also registered as a child option named "trimOptions".
     */
    private TrimOptionsForAssembly getAndAddTrimOptions(DocumentTypes documentTypes, boolean sangerSeqs, long numberOfSequences) throws DocumentOperationException {
        if(!documentTypes.canTrimAllDocuments()) {
            return null;
        }
        TrimOptionsForAssembly trimOptions = new TrimOptionsForAssembly(documentTypes.hasAtLeastOneSequenceWithQualities(), true, documentTypes.hasTrimAnnotations(), sangerSeqs, numberOfSequences);
        addChildOptions("trimOptions", "Trim Sequences", "Trim the sequences before assembly", trimOptions);
        return trimOptions;
    }

    /**
     * Returns null when not assembling to a reference or when the chosen value holds no sequences.
     * Throws IllegalStateException when the value groups several references, so callers that allow
     * several should use getReferenceSequencesList.
     */
    public SequenceDocument getReferenceSequenceSequence() throws DocumentOperationException {
        if((Boolean) useReferenceSequence.getValue()) {
            List<AssemblerInput.ReferenceSequence> sequences = referenceSequence.getValue().getReferenceSequences();
            if(sequences.isEmpty()) {
                return null;
            }
            if(sequences.size() > 1) {
                throw new IllegalStateException("Can't call getReferenceSequenceSequence for multiple reference sequences");
            }
            return sequences.get(0).getSequenceDocument(ProgressListener.EMPTY);
        }
        else {
            return null;
        }
    }

    public boolean isReferenceSequenceAssembly() {
        return (Boolean)useReferenceSequence.getValue();
    }
    /**
     * False for de novo runs, and also when the selected value reports isNone.
     */
    public boolean hasSelectedValidReferenceSequence() {
        return isReferenceSequenceAssembly() && !referenceSequence.getValue().isNone();
    }

    public PotentialReferenceSequenceValue getReferenceSequenceValue() {
        if((Boolean) useReferenceSequence.getValue()) {
            return referenceSequence.getValue();
        }
        return null;
    }

    /**
     * Never returns null. A de novo run gives an empty list.
     */
    public List<AssemblerInput.ReferenceSequence> getReferenceSequences() {
        PotentialReferenceSequenceValue value = getReferenceSequenceValue();
        if(value != null) {
            return value.getReferenceSequences();
        }
        else {
            return Collections.emptyList();
        }
    }

    /**
     * Compares by reference identity (==), so only the same AnnotatedPluginDocument instance the
     * reference came from matches.
     */
    public boolean isReferenceSequence(AnnotatedPluginDocument annotatedPluginDocument) {
        for (AssemblerInput.ReferenceSequence sequence : getReferenceSequences()) {
            if(sequence.getSourceAnnotatedPluginDocument() == annotatedPluginDocument) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads each reference sequence document in turn and returns an empty list for de novo runs.
     */
    public List<NucleotideSequenceDocument> getReferenceSequencesList(ProgressListener progressListener) throws DocumentOperationException {
        List<AssemblerInput.ReferenceSequence> refSeqs = getReferenceSequences();
        List<NucleotideSequenceDocument> results = new ArrayList<NucleotideSequenceDocument>();
        if(refSeqs.isEmpty()) {
            return results;
        }
        // The progress is split into one equal subtask per reference. Cancellation is checked
        // before each load and ends the loop with DocumentOperationException.Canceled.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, refSeqs.size());
        for (AssemblerInput.ReferenceSequence sequence : refSeqs) {
            compositeProgressListener.beginSubtask();
            if(compositeProgressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            results.add(sequence.getSequenceDocument(compositeProgressListener));
        }
        return results;
    }

    public TrimOptionsForAssembly getTrimOptions() {
        return trimOptions;
    }

    public boolean saveReport() {
        return saveReportOption.getValue();
    }

    /**
     * Returns the first problem found, or null. The checks are: whether the assembler can run,
     * then whether name grouping produces a real split, then the assembler's own validation.
     */
    @Override
    public String verifyOptionsAreValid() {
        String reasonItCantRun = canRunAlgorithmInLocation(currentAlgorithm, getLocation());
        if(reasonItCantRun != null) {
            return reasonItCantRun;
        }
        // Grouping is valid when at least one group does not have exactly one entry. Since
        // reference entries are appended to every group, a group of one read plus one reference
        // already counts as valid.
        if(isAssembleByName()) {
            try {
                boolean validSplit = false;
                for (List<DocumentBackedDocumentEntry> group : getGroupedDocuments().values()) {
                    if(group.size() != 1) {
                        validSplit = true;
                    }
                }
                if(!validSplit) {
                    return "The options you have chosen to \"Assemble by\" will only result in single sequence groups to assemble with";
                }
            } catch (DocumentOperationException e) {
                return e.getMessage();
            }
        }
        return currentAlgorithm.options.verifyOptionsAreValid();
    }

    /**
     * Builds ordinal labels for parts 1 to numberOfParts with zero-based string values. For
     * numbers 1 to 9 the suffix follows the last digit: 1st, 2nd, 3rd, and th for the rest.
     */
    private static List<OptionValue> getNamePartValues(int numberOfParts) {
        List<Options.OptionValue> values = new ArrayList<Options.OptionValue>();
        for (int i = 1; i <= numberOfParts; i++) {
            String humanIndex = i + "";
            if (humanIndex.length() != 1 && ((i / 10) % 10) != 1) {
                humanIndex += "th";
            }
            else if (i % 10 == 1) {
                humanIndex += "st";
            }
            else if (i % 10 == 2)   {
                humanIndex += "nd";
            }
            else if (i % 10 == 3)   {
                humanIndex += "rd";
            }
            else {
                humanIndex += "th";
            }

            values.add(new Options.OptionValue((i - 1) + "", humanIndex));
        }
        return values;
    }

    /**
     * Loads the reference documents on each call so that reference entries can be recognised, then
     * groups all selected documents with the current separator and part index.
     */
    Map<String, List<DocumentBackedDocumentEntry>> getGroupedDocuments() throws DocumentOperationException {
        return groupDocuments(selectedDocuments, getRegexToSplitNames(), getSplitIndexToGroupBy(), getReferenceSequencesList(ProgressListener.EMPTY));
    }

    /**
     * Gives 0 when grouping is not offered. Otherwise it parses the selected value's text as the
     * zero-based part index.
     */
    private int getSplitIndexToGroupBy() {
        if(namePartOption == null) {
            return 0;
        }
        String humanIndex = namePartOption.getValue().toString();
        return Integer.parseInt(humanIndex);
    }

    /**
     * Returns null unless grouping by name is on, and groupDocuments takes null to mean no
     * grouping. A known separator label maps to its regex; any other text is quoted so that, for
     * example, "." typed by hand splits only on a literal dot.
     */
    private String getRegexToSplitNames() {
        if(isAssembleByName()) {
            String seperatorLabel = (String) nameSeperatorOption.getValue();

            for (Seperator seperator : Seperator.values()) {
                if(seperator.label.equals(seperatorLabel)) {
                    return seperator.regex;
                }
            }
            return Pattern.quote(seperatorLabel);
        }
        return null;
    }

    public boolean isAssembleByName() {
        return groupAssemblies != null && groupAssemblies.getValue();
    }

    /**
     * Expands each document into entries, marks the entries whose sequence is among the reference
     * documents, and groups the rest by a part of their names. References are added to every group
     * rather than being grouped themselves.
     */
    static Map<String, List<DocumentBackedDocumentEntry>> groupDocuments(
            AnnotatedPluginDocument[] documents,
            String regexToSplitBy,
            int splitPartToGroupBy, List<NucleotideSequenceDocument> referenceSequences) throws DocumentOperationException {
        List<DocumentBackedDocumentEntry> entries = new ArrayList<DocumentBackedDocumentEntry>();
        for (AnnotatedPluginDocument document : documents) {
            entries.addAll(AssemblyUtilities.getEntries(document));
        }

        // Reference entries are found by membership of their sequence in a HashSet of the loaded
        // reference documents. Each match is flagged with setAsReference before grouping.
        Set<DocumentBackedDocumentEntry> references = new HashSet<DocumentBackedDocumentEntry>();
        Set<SequenceDocument> referenceSequencesSet = new HashSet<SequenceDocument>();
        referenceSequencesSet.addAll(referenceSequences);
        for (DocumentBackedDocumentEntry entry : entries) {
            if(referenceSequencesSet.contains(entry.getSequence())) {
                references.add(entry);
                entry.setAsReference();
            }
        }

        // A LinkedHashMap keeps the groups in the order their identifiers first occur. For
        // example, separator "-" with part 0 on "S1-F", "S1-R" and "S2-F" gives "S1" with two
        // entries, then "S2" with one.
        if (regexToSplitBy != null) {
            Map<String,List<DocumentBackedDocumentEntry>> documentsMapped = new LinkedHashMap<String, List<DocumentBackedDocumentEntry>>();
            List<DocumentBackedDocumentEntry> fragments = new ArrayList<DocumentBackedDocumentEntry>();
            for(DocumentBackedDocumentEntry entry : entries) {
                if(!references.contains(entry)) {
                    fragments.add(entry);
                }
            }
            for (DocumentBackedDocumentEntry document : fragments) {
                String identifier = getIdentifier(regexToSplitBy, splitPartToGroupBy, document.getName());
                List<DocumentBackedDocumentEntry> docsForIdentifier = documentsMapped.get(identifier);
                if(docsForIdentifier == null) {
                    docsForIdentifier = new ArrayList<DocumentBackedDocumentEntry>();
                    documentsMapped.put(identifier, docsForIdentifier);
                }

                docsForIdentifier.add(document);

            }

            // The same reference entry objects are appended to every group, so several groups
            // share them.
            if(!references.isEmpty()) {
                for(List<DocumentBackedDocumentEntry> grouping : documentsMapped.values()) {
                    grouping.addAll(references);
                }
            }
            return documentsMapped;
        }
        else {
            // Without a separator, the result is a single group under the null key holding every
            // entry, references included.
            return Collections.singletonMap(null, entries);
        }
    }

    /**
     * Splits the name with the regex and picks the requested part, trimming spaces. An index past
     * the end takes the last part; for example, "S1" with index 2 splits into ["S1"] and yields
     * "S1".
     */
    private static String getIdentifier(String regexToSplitBy, int splitPartToGroupBy, String name) {
        String identifier;
        String[] parts = name.split(regexToSplitBy);
        if (parts.length == 0) {
            identifier = regexToSplitBy;
        } else {
            identifier = parts[Math.min(splitPartToGroupBy, parts.length - 1)].trim();
        }
        return identifier;
    }

    /**
     * Lists the labels in enum declaration order for the editable separator list.
     */
    String[] getPossibleSeperators() {
        List<String> seperators = new ArrayList<String>();
        for (Seperator seperator : Seperator.values()) {
            seperators.add(seperator.label);
        }
        return seperators.toArray(new String[seperators.size()]);
    }

    /**
     * Each separator pairs a regex that String.split can use with the label shown in the list.
     * Regex metacharacters such as *, |, $, . and + are escaped, and whitespace splits on runs of
     * spaces.
     */
    enum Seperator {
        underscore("_", "_ (Underscore)"),
        asterisk("\\*", "* (Asterisk)"),
        bar("\\|", "| (Vertical Bar)"),
        hyphen("-", "- (Hyphen)"),
        colon(":", ": (Colon)"),
        dollarSign("\\$", "$ (Dollar)"),
        equals("=", "= (Equals)"),
        fullstop("\\.", ". (Full Stop)"),
        comma(",", ", (Comma)"),
        plus("\\+", "+ (Plus)"),
        whitespace("\\s+", "(Space)")
        ;
        String regex, label;

        Seperator(String regex, String label) {
            this.regex = regex;
            this.label = label;
        }
    }

    public boolean hasTrimAnnotations() {
        return hasTrimAnnotations;
    }

    public boolean isSaveUnusedReads() {
        return saveUnusedReads.getValue();
    }

    /**
     * Returns Integer.MAX_VALUE when the limit checkbox is off, otherwise the entered limit, which
     * is at least 100.
     */
    public int getMaximumNumberOfContigsToGenerate() {
        return limitGeneratedContigs.getValue() ? generatedContigsLimit.getValue() : Integer.MAX_VALUE;
    }

    /**
     * Lays the advanced panels of all assemblers side by side under one "Advanced" border.
     * Assemblers that return null add nothing.
     */
    protected JPanel createAdvancedPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setBorder(new OptionsPanel.RoundedLineBorder("Advanced", false));
        for (AssemblyImplementationEntry entry : this.assemblyImplementations.values()) {
            JPanel advancedOptions = entry.options.getAdvancedPanel();
            if(advancedOptions != null) {
                panel.add(advancedOptions);
            }
        }
        return panel;
    }

    public boolean isSaveConsensusSequences() {
        if(isReferenceSequenceAssembly()) {
            return (Boolean) generateConsensusSequencesReference.getValue();
        }
        else {
            return (Boolean) generateConsensusSequencesDeNovo.getValue();
        }
    }

    public boolean isSaveContigs() {
        return generateContigs.getValue();
    }

    /**
     * Returns the reference or de novo settings according to the current mode.
     */
    public ConsensusOptions getConsensusOptions() {
        return isReferenceSequenceAssembly() ? consensusOptionsReference : consensusOptionsDeNovo;
    }

    /**
     * Builds a new ConsensusOptions rather than changing the user's settings. It copies the
     * threshold for data without quality and the gap setting, and turns quality mapping off.
     */
    public ConsensusOptions getConsensusOptionsWithoutQuality() {
        ConsensusOptions options = getConsensusOptions();

        ConsensusOptions newOptions = new ConsensusOptions(false, true, false, this.isReferenceSequenceAssembly(), false);
        newOptions.setConsensusThresholdPercent(options.getConsensusThresholdPercentWithoutQuality());
        newOptions.setMapQuality(false);
        newOptions.setIgnoreGaps(options.isIgnoreGaps());
        return newOptions;
    }

    /**
     * Data goes on top and Method in the centre. Results go at the bottom, sharing a two-column
     * row with Trim Sequences when trim options exist. Both name fields are widened to 20 columns
     * first.
     */
    protected JPanel createPanel() {
        JPanel panel = new JPanel(new BorderLayout());

        ((JTextField)assemblyNameDeNovo.getComponent()).setColumns(20);
        ((JTextField)assemblyNameReference.getComponent()).setColumns(20);

        panel.add(getLabeledPanel("Data", dataOptions), BorderLayout.NORTH);

        panel.add(getLabeledPanel("Method", methodOptions), BorderLayout.CENTER);
        if(trimOptions != null) {
            JPanel bottomPanel = new JPanel(new GridLayout(1, 2, 4, 0));
            panel.add(bottomPanel, BorderLayout.SOUTH);
            bottomPanel.add(getLabeledPanel("Trim Sequences", trimOptions));
            bottomPanel.add(getLabeledPanel("Results", resultOptions));
        }
        else {
            panel.add(getLabeledPanel("Results", resultOptions), BorderLayout.SOUTH);
        }

        return panel;
    }

    /**
     * Puts a titled rounded border on the child options' own panel and returns that panel itself.
     */
    private JPanel getLabeledPanel( String label, Options childOptions) {
        JPanel p = childOptions.getPanel();
        p.setBorder(new OptionsPanel.RoundedLineBorder(label, false));
        return p;
    }

    /**
     * False when re-assembly is not offered, that is when there are no alignment inputs.
     */
    public boolean isReassembleData() {
        return reassembleData != null && reassembleData.getValue();
    }

    /**
     * The key for the stored re-assemble choice in the "AssemblyOptions" preferences node under
     * this package's user node.
     */
    private final static String PREF_REASSEMBLE = "reassembleData";

    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(AssemblyOptions.class).node("AssemblyOptions");
    }

    /**
     * Stores the two values that are kept outside the normal option storage. The de novo consensus
     * value goes under the Lots or Few key for the current sequence count.
     */
    public void saveSpecialPreferences() {
        // Skipped when the option is disabled, which happens when a single alignment forces it on,
        // so that forced value is not remembered.
        if(this.reassembleData != null && this.reassembleData.isEnabled()) {
            getPreferences().putBoolean(PREF_REASSEMBLE, this.reassembleData.getValue());
        }
        getPreferences().putBoolean(getGenerateConsensusPrefDeNovo(), generateConsensusSequencesDeNovo.getValue());
    }

    public boolean isSaveResultsInSubFolder() {
        return resultsInSubFolderOption.getValue();
    }

    /**
     * Reads the name field of the active mode, the same one checkAssemblyNameSettings shows.
     */
    public String getAssemblyName() {
        return isReferenceSequenceAssembly() ? assemblyNameReference.getValue() : assemblyNameDeNovo.getValue();
    }

    /**
     * Uses the reference name if there is one, else the single document's name, else the shared
     * name prefix. One space is added before "Reference Assembly" or "Assembly" only when that
     * base is not empty.
     */
    private static String getDefaultAssemblyName(AnnotatedPluginDocument[] documents, PotentialReferenceSequenceValue referenceSequenceValue) {
        String assemblyName;
        if(referenceSequenceValue != null) {
            assemblyName = referenceSequenceValue.getName();
        }
        else if(documents.length == 1) {
            assemblyName = documents[0].getName();
        }
        else {
            assemblyName = getCommonNamePrefix(documents);
            // A shared prefix shorter than three characters with no space is dropped. For example,
            // "AB" gives plain "Assembly", while "A " is kept and then trimmed, giving "A
            // Assembly".
            if(assemblyName.length() < 3 && !assemblyName.contains(" ")) {
                assemblyName = "";
            }
        }
        assemblyName = assemblyName.trim();
        if(assemblyName.length() > 0) {
            assemblyName += " ";
        }
        assemblyName += referenceSequenceValue != null ? "Reference Assembly" : "Assembly";
        return assemblyName;
    }

    /**
     * Returns "" for no documents. Otherwise it narrows the first name against each of the others
     * in turn.
     */
    private static String getCommonNamePrefix(AnnotatedPluginDocument[] documents) {
        if (documents.length == 0) {
            return "";
        }
        String commonPrefix = documents[0].getName();
        for (int i = 1; i < documents.length; i++) {
            String name = documents[i].getName();
            commonPrefix = getCommonPrefix(commonPrefix, name);
        }
        // cut back to the last non-alphanumeric character so no partial trailing word remains
        int lastIndex;
        // Scans backwards from the end. When every character is a letter or digit, lastIndex ends
        // at -1 and the result is "". For example, "ABC-0" is cut back to "ABC-".
        for (lastIndex = commonPrefix.length() - 1; lastIndex >= 0; lastIndex--) {
            char c = commonPrefix.charAt(lastIndex);
            if (!Character.isLetterOrDigit(c)) {
                break;
            }
        }
        return commonPrefix.substring(0, lastIndex + 1);
    }


    /**
     * Counts matching leading characters up to the shorter length. For example, "ABC-01" and
     * "ABC-02" give "ABC-0".
     */
    private static String getCommonPrefix(String s1, String s2) {
        int sameCount = 0;
        while (sameCount < s1.length() && sameCount < s2.length() && s1.charAt(sameCount) == s2.charAt(sameCount)) {
            sameCount++;
        }
        return s1.substring(0, sameCount);
    }

    /**
     * Turns the chosen name into either a sub-folder name or a document name prefix that ends with
     * a space. The result is "" when the name is empty and no sub-folder is used.
     */
    private String evaluateAssemblyNamePrefixOrFolder() {
        // Reads the client's results location and document names, so running this on a server is
        // treated as a misuse and throws.
        if(Geneious.isServer()) {
            throw new IllegalStateException("evaluateAssemblyNamePrefixOrFolder should only be called on the Geneious client");
        }

        String assemblyNameFromOptions = getAssemblyName();
        // For a sub-folder, existing child folder names are compared case-insensitively. A clash
        // adds the first free number from 2 upward; for example, with "Assembly" and "assembly 2"
        // taken, the result is "Assembly 3".
        if(this.isSaveResultsInSubFolder()) {
            if(resultsLocation != null) {
                List<GeneiousService> childServices = resultsLocation.getChildServices();
                Set<String> childNames = new HashSet<String>();
                for (GeneiousService service : childServices) {
                    childNames.add(((WritableDatabaseService)service).getFolderName().toLowerCase());
                }

                String lowerCaseName = assemblyNameFromOptions.toLowerCase();
                if (childNames.contains(lowerCaseName)) {
                    int suffix = 2;
                    while (childNames.contains(lowerCaseName + " " + suffix)) {
                        suffix++;
                    }
                    return assemblyNameFromOptions + " " + suffix;
                }

            }
            // Without a results location no clash check is possible, so the chosen name is used
            // unchanged as the folder name.
            return assemblyNameFromOptions;
        }

        if("".equals(assemblyNameFromOptions)) {
            return "";
        }

        // In prefix mode the name goes through DocumentUtilities.getUniqueNameForDocument, and a
        // trailing space separates it from each result's own name.
        return DocumentUtilities.getUniqueNameForDocument(assemblyNameFromOptions) + " ";
    }

    private StringOption assemblyNamePrefixOrFolder;

    /**
     * Prefers the value stored when the options were accepted. Only when it is empty does it
     * compute a fresh one, which throws if called on a server.
     */
    public String getAssemblyNamePrefixOrFolder() {
        String value = assemblyNamePrefixOrFolder.getValue();
        if(value.length() > 0) {
            return value;
        }

        return evaluateAssemblyNamePrefixOrFolder();
    }

    /**
     * Once the base class accepts the values, the prefix or folder is computed and stored in the
     * hidden option, so later readers get that same value.
     */
    @Override
    public boolean areValuesGoodEnoughToContinue() {
        boolean result = super.areValuesGoodEnoughToContinue();
        if(result) {
            assemblyNamePrefixOrFolder.setValue(evaluateAssemblyNamePrefixOrFolder());
        }
        return result;
    }

    /**
     * A field initializer, so it runs before the constructor body adds to it. It collects the
     * Properties given to reference assemblers so that the reference-sequence listener can update
     * them in place.
     */
    private List<AssemblerInput.Properties> propertiesProvidedToReferenceAssemblyAlgorithms = new ArrayList<AssemblerInput.Properties>();

    /**
     * Setting this value fires the change listener registered on useReferenceSequence, which
     * refreshes the choosers and result controls for the new mode.
     */
    public void setReferenceAssembly(boolean isReferenceAssembly) {
        useReferenceSequence.setValue(isReferenceAssembly);
    }
}
