/*
 * Builds the MUSCLE aligner's settings panel from the input's alphabet and shape, and turns the
 * chosen values back into a MUSCLE command line. The constructor creates the options, records in
 * standardOptions those whose names double as flags, ties iteration-specific options to the
 * re-align choice, and marks most of them as advanced. getArguments later walks these options and
 * emits only the enabled ones that differ from their defaults. It then appends the memory,
 * runtime, refinement, free-text and tree-file arguments. The temp folder, input/output and tree
 * file getters create their paths lazily and cache them, so repeated calls return the same files.
 */
package com.nordedex.plugins.muscle;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.privateApi.plugin.GeneiousServerService;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import jebl.evolution.sequences.SequenceType;

/**
 * Holds both the visible option widgets and the per-run temporary files, so one instance belongs
 * to a single alignment run.
 */
final class MuscleOptions extends Options {

    //holds all the 'standard' options whose names are passed directly as command line flags
    private final List<Options.Option> standardOptions = new LinkedList<Options.Option>();

    /**
     * Marks both options of the pair as 'standard'.  When the options are translated to command line arguments,
     * the names of 'standard' options are used directly as flags.
     *
     * @param optionPair the options to mark as 'standard'
     */
    private <OptionType extends Option> OptionPair<OptionType> standardOption(OptionPair<OptionType> optionPair) {
        // Both halves of the pair are made advanced and keep their own descriptions, because null
        // is passed as the description.
        standardOption(true, null, optionPair.first());
        standardOption(true, null, optionPair.second());
        return optionPair;
    }

    /**
     * See {@link #standardOption(OptionPair)}
     *
     * @param description the new description of the option
     */
    private <OptionType extends Option> OptionType standardOption(String description,  OptionType standardOption) {
        return standardOption(true, description, standardOption);
    }

    /**
     * A null description leaves the option's existing description untouched. Only options
     * registered here are turned into flags by getArguments.
     */
    private <OptionType extends Option> OptionType standardOption(boolean advanced, String description,  OptionType standardOption) {
        if(description != null) {
            standardOption.setDescription(description);
        }
        // Registration order is kept, because getArguments copies this list into a LinkedHashMap
        // and emits flags in the same order.
        standardOptions.add(standardOption);
        standardOption.setAdvanced(advanced);
        return standardOption;
    }

    /**
     * Option creation order matters: beginAlignHorizontally and endAlignHorizontally group the
     * options added between them into one row, and refinementOnly must be assigned before any call
     * to addNotJustRefinementDependent, which reads it.
     */
    public MuscleOptions(AlignmentOperation.InputProperties inputProperties) throws DocumentOperationException {
        super(MuscleOptions.class);

        alphabet = inputProperties.getAlphabet();

        // The refine-or-realign choice only makes sense when the input is one existing alignment;
        // otherwise refinementOnly stays null, and isRefinementOnly then returns false.
        if(inputProperties.isSingleAlignment()) {
            beginAlignHorizontally("", false);
            refinementOnly = addRadioOption("-refine", "", new OptionValue[] {refineNotValue, refineValue}, refineNotValue, Alignment.HORIZONTAL_ALIGN);
            endAlignHorizontally();
        } else {
            refinementOnly = null;
        }

        // This is the only flag option left non-advanced, so the iteration count is the one MUSCLE
        // setting shown in the basic view.
        maxIters = standardOption(false, "Maximum number of iterations", addIntegerOption("-maxiters", "Maximum number of Iterations:", 8, 1, Integer.MAX_VALUE));

        // Resolving the bundled binary throws IllegalStateException when the resource is absent,
        // so the options cannot be constructed without it.
        File defaultMuscleLocation = new File(getMuscleExecutableBundeledWithGeneiousName());
        executableLocation = addExecutableFileSelectionOption("muscleLocation", "MUSCLE executable location:", getMuscleExecutableName(), defaultMuscleLocation.getAbsolutePath());
        executableLocation.setDescription("Location of the "+getMuscleExecutableName()+" executable");

        OperationLocationOptions locationOptions = inputProperties.getLocationOptions();
        if(locationOptions != null) {
            locationOptions.addLocationChangedListener(new OperationLocationOptions.LocationChangedListener() {
                public void locationChanged(GeneiousService service) {
                    // Choosing a server service disables the local executable path, matching
                    // getExecutableLocation, which ignores the user's path on a server.
                    executableLocation.setEnabled(!(service instanceof GeneiousServerService));
                }
            });
        }



        standardOption("Maximum number of new trees to build in iteration 2", addIntegerOption("-maxtrees", "Maximum number of trees to build:", 1, 1, Integer.MAX_VALUE));

        beginAlignHorizontally("Sequence Order:", false);
        //-stable and group flags are mutually exclusive.  Therefore we have radio buttons
        stableOrder = addRadioOption("-stable", "", new OptionValue[] { groupOrderValue, stableOrderValue }, groupOrderValue, Alignment.HORIZONTAL_ALIGN);
        endAlignHorizontally();

        beginAlignHorizontally("Optimization:", false);
        standardOption("Use diagonal optimizations. Faster, especially for closely related sequences, but may be less accurate.", addBooleanOption("-diags", "Diagonal", false));
        standardOption("Use anchor optimization in tree dependent refinement iterations", addBooleanOption("-noanchors", "Anchor", true));
        endAlignHorizontally();


        beginAlignHorizontally("Keep tree from:", false);
        keepTree1 = addBooleanOption("keepTree1", "Iteration 1", false);
        keepTree1.setDescription("Keep tree from first iteration");
        // Keeping a tree only applies when realigning, so each keep-tree box is tied to the
        // re-align value of the radio option.
        addNotJustRefinementDependent(keepTree1);
        keepTree2 = addBooleanOption("keepTree2", "Iteration 2", false);
        keepTree2.setDescription("Keep tree from second iteration");
        addNotJustRefinementDependent(keepTree2);
        endAlignHorizontally();

        // The sum-of-pairs and center options are created only for protein input, so they never
        // reach the argument list for other alphabets.
        if(alphabet.equals(SequenceDocument.Alphabet.PROTEIN)) {
            beginAlignHorizontally("Profile score:", true);
            BooleanOption sumOfPairs;
            sumOfPairs = standardOption("Use sum-of-pairs protein profile score rather than log-expectation.", addBooleanOption("-sp", "Sum of pairs", false));
            DoubleOption center = standardOption("Center parameter.  Should be negative.", addDoubleOption("-center", "Center parameter:", -1d, -100d, 0d));
            // The center parameter is registered as a dependent of the sum-of-pairs checkbox, so
            // its state follows that box.
            sumOfPairs.addDependent(center, false);
            endAlignHorizontally();
        }

        OptionValue[] firstIterationOfDistanceValues = {new OptionValue("kmer4_6", "kmer4_6"), new OptionValue("kmer6_6", "kmer6_6"), new OptionValue("kmer20_3", "kmer20_3"), new OptionValue("kmer20_4", "kmer20_4"), new OptionValue("kbit20_3", "kbit20_3")};
        OptionValue[] subsequentIterationOfDistanceValues;
        // Pairwise input also gets the k-mer measures for the later iterations; other input only
        // gets the two percent-identity measures.
        if(inputProperties.isPairwise()) {
            subsequentIterationOfDistanceValues = new OptionValue[] {new OptionValue("kmer6_6", "kmer6_6"), new OptionValue("kmer20_3", "kmer20_3"), new OptionValue("kmer20_4", "kmer20_4"), new OptionValue("kbit20_3", "kbit20_3"), new OptionValue("pctidkimura", "pctid_kimura"), new OptionValue("pctidlog", "pctid_log") };
        } else {
            subsequentIterationOfDistanceValues = new OptionValue[] {new OptionValue("pctidkimura", "pctid_kimura"), new OptionValue("pctidlog", "pctid_log") };
        }

        beginAlignHorizontally("Distance measure:", true);
        // Any alphabet other than nucleotide is treated as amino acid here.
        SequenceType sequenceType = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID;
        // Default trace: nucleotide input starts with index 0 (kmer4_6) and protein input with
        // index 1 (kmer6_6). The later iterations use index 4 for pairwise input and index 0
        // otherwise, and both resolve to pctidkimura.
        distance = new OptionPair<ComboBoxOption>(
                addComboBoxOption(sequenceType+"-distance1", "Iteration 1:", firstIterationOfDistanceValues, sequenceType == SequenceType.NUCLEOTIDE ? firstIterationOfDistanceValues[0] : firstIterationOfDistanceValues[1]),
                addComboBoxOption(sequenceType+"-distance2", "Subsequent:", subsequentIterationOfDistanceValues, subsequentIterationOfDistanceValues[inputProperties.isPairwise() ? 4 : 0])
        );
        // Only the first-iteration distance is tied to the re-align choice, because a
        // refinement-only run skips the iterations it controls.
        addNotJustRefinementDependent(distance.first());
        endAlignHorizontally();

        OptionValue[] clusteringMethodValues = { new OptionValue("upgma", "UPGMA"),  new OptionValue("upgmb", "UPGMB"), new OptionValue("neighborjoining", "Neighbor joining") };
        // The base name gets suffixes, so "-cluster" yields options named "-cluster1" and
        // "-cluster2", and those names are emitted as flags. Both default to UPGMB.
        standardOption(addFirstTwoAndSubsequentCombos("-cluster", "Clustering method:", clusteringMethodValues, clusteringMethodValues[1]));

        OptionValue[] treeRootingMethodValues = { new OptionValue("pseudo", "pseudo"), new OptionValue("midlongestspan", "midlongestspan"), new OptionValue("minavgleafdist", "minavgleafdist") };
        standardOption(addFirstTwoAndSubsequentCombos("-root", "Tree Rooting method:", treeRootingMethodValues, treeRootingMethodValues[0],
                "<html>Choose between:<br>Using a pseudo-root (last node created)<br>Minimizing the average branch weight, as used by CLUSTALW<br>Locating the root at the center of the longest span</html>"
        ));

        OptionValue[] sequenceWeightingSchemeValues = {
            new OptionValue("none", "none"),
            new OptionValue("henikoff", "Henikoff & Henikoff"),
            new OptionValue("henikoffpb", "PSI-BLAST H & H"),
            new OptionValue("gsc", "GSC"),
            new OptionValue("clustalw", "CLUSTALW"),
            new OptionValue("threeway", "Gotoh threeway")
        };
        // Both weighting combos default to index 4, CLUSTALW.
        standardOption(addFirstTwoAndSubsequentCombos("-weight", "Sequence weighting scheme:", sequenceWeightingSchemeValues, sequenceWeightingSchemeValues[4]));


        OptionValue[] terminalGapValues = { new OptionValue("full", "Full penalty"), new OptionValue("half", "Half penalty"), new OptionValue("ext", "Gap open score of 0") };
        OptionValue[] objectiveScoreValues = { new OptionValue("sp", "sp"), new OptionValue("spf", "spf"), new OptionValue("spm", "spm"), new OptionValue("dp", "dp"), new OptionValue("ps", "ps"), new OptionValue("xp", "xp") };
        beginAlignHorizontally("", true);
        standardOption(
                "<html><b>full penalty:</b> Terminal gaps penalized with full penalty<br><b>half penalty:</b> Terminal gaps penalized with half penalty<br><b>gap extension only:</b> No gap open penalty for terminal gaps (only gap extension)<html>",
                addComboBoxOption("-termgaps", "Terminal gaps", Arrays.asList(terminalGapValues), terminalGapValues[1])
        );
        standardOption(
                "<html>Objective score used by tree dependent refinement:<br>Sum-of-pairs score<br>Sum-of-pairs score (dimer approximation)<br>sp for < 100 sequences, otherwise spf<br>Dynamic pogramming score<br>Average profile-sequence score<br>Cross profile score<br></html>",
                addComboBoxOption("-objscore", "          Objective score", Arrays.asList(objectiveScoreValues), objectiveScoreValues[2])
        );
        endAlignHorizontally();


        beginAlignHorizontally("", true);
        standardOption("Minimum spacing between anchor columns", addIntegerOption("-anchorspacing", "Anchor spacing:", 32, 1, 1000));
        standardOption("The gap open score.  Must be negative.", addDoubleOption("-gapopen", "Gap open score:", -1d, -1000d, 0d));
        endAlignHorizontally();


        beginAlignHorizontally("Diagonals:", true);
        standardOption("Minimum length of diagonal", addIntegerOption("-diaglength", "Min length:", 24, 1, 1000));
        standardOption("Discard this many positions at ends of diagonal", addIntegerOption("-diagmargin", "Margin:", 5, 1, 1000));
        endAlignHorizontally();

        beginAlignHorizontally("Minimum column anchor scores:", true);
        // The names carry the sequence-type prefix, so nucleotide and protein settings get
        // distinct option names. The defaults are 90/90 for nucleotide and 2/1 for protein, and
        // getArguments maps them back to the plain flag names.
        minBestColScore = addDoubleOption(sequenceType+"-minbestcolscore", "Min best:", sequenceType.equals(SequenceType.NUCLEOTIDE) ? 90d : 2d, 0d, 1000000d);
        minBestColScore.setDescription("Minimum score a column must have to be an anchor");
        minSmoothScore = addDoubleOption(sequenceType+"-minsmoothscore", "Min smoothed:", sequenceType.equals(SequenceType.NUCLEOTIDE) ? 90d : 1d, 0d, 1000000d);
        minSmoothScore.setDescription("Minimum smoothed score a column must have to be an anchor");
        endAlignHorizontally();

        beginAlignHorizontally("Hydrophobicity:", true);
        standardOption("Multiplier for gap open/close penalties in hydrophobic regions", addDoubleOption("-hydrofactor", "Multiplier:", 1.2, 0d, 1000d));
        standardOption("Window size for determining whether a region is hydrophbic", addIntegerOption("-hydro", "Window size:", 5, 1, 1000));
        endAlignHorizontally();

        // Memory is not a standard option: getArguments always passes it, even when it is left at
        // the default of 500.
        memoryOption = addIntegerOption("-maxmb", "Maximum Memory (MB):", 500, 50, 1000000);
        memoryOption.setDescription("Maximum memory to allocation in MB");
        memoryOption.setAdvanced(true);

        // hoursLabel stays null except for nucleotide input; the advanced-marking list below then
        // skips it.
        Option hoursLabel = null;
        if(SequenceDocument.Alphabet.NUCLEOTIDE == alphabet) {
            //the runtime limit is only offered for nucleotide sequences
            beginAlignHorizontally("", false);
            restrictRuntimeOption = addBooleanOption("restrictRuntime", "Quit and return best alignment found if not finished after", false);
            // The flag is this option's own name, which getArguments emits together with the value
            // whenever the checkbox is ticked, whether or not the value equals the default.
            maxRuntimeHoursOption = addDoubleOption("-maxhours", "", 1d, 0.1, Double.MAX_VALUE);
            maxRuntimeHoursOption.setDescription("Maximum time to run in hours.  The actual time may exceed the requested limit by a few minutes.  Decimals are allowed, so 1.5 means one hour and 30 minutes");
            // The hours field depends on the restrict-runtime checkbox.
            restrictRuntimeOption.addDependent(maxRuntimeHoursOption, true);
            hoursLabel = addLabel("hours");
            endAlignHorizontally();
        } else {
            restrictRuntimeOption = null;
            maxRuntimeHoursOption = null;
        }
        // The text is passed on verbatim, with no checking against MUSCLE's accepted flags.
        extraOptions = addStringOption("extraOptions", "Extra Options:", "");
        extraOptions.setDescription("Any additional MUSCLE command-line options");

        //mark the following options as advanced; options that were not created are skipped
        List<Option> unqualifiedAdvancedOptions = new NullIgnoringList<Option>(new Option[] {executableLocation, stableOrder, restrictRuntimeOption, maxRuntimeHoursOption, hoursLabel, extraOptions, minBestColScore, minSmoothScore, distance.first(), distance.second(), stableOrder, keepTree1, keepTree2});
        // Setting advanced again on an option that is already advanced has no further effect, so
        // overlap with the standardOption calls does no harm.
        for (Option advancedOption : unqualifiedAdvancedOptions) {
            advancedOption.setAdvanced(true);
        }
    }

    @Override
    protected JPanel createPanel() {
        // Every combo box gets the same prototype string, so JComboBox sizes each one from that
        // text rather than from its longest entry, which keeps the rows aligned.
        for (Option option : getOptions()) {
            if(option instanceof ComboBoxOption) {
                ((JComboBox)option.getComponent()).setPrototypeDisplayValue("half penalty");
            }
        }
        return super.createPanel();
    }

    private OptionPair<ComboBoxOption> addFirstTwoAndSubsequentCombos(String name, String label, OptionValue[] criticalEventDetectionMethodValues, OptionValue defaultValue) {
        return addFirstTwoAndSubsequentCombos(name, label, criticalEventDetectionMethodValues, defaultValue, null);
    }

        /**
         * The iteration-specific combos are built in one horizontal row under the given label, and
         * share the same values, default and optional description.
         */
        private OptionPair<ComboBoxOption> addFirstTwoAndSubsequentCombos(String name, String label, OptionValue[] criticalEventDetectionMethodValues, OptionValue defaultValue, String description) {
        beginAlignHorizontally(label, true);
        ComboBoxOption optionForFirstAndSecondIteration = addComboBoxOption(name+"1", "Iteration 1 & 2:", criticalEventDetectionMethodValues, defaultValue);
        ComboBoxOption optionForSubsequentIterations = addComboBoxOption(name+"2", "Subsequent:", criticalEventDetectionMethodValues, defaultValue);
        optionForFirstAndSecondIteration.setAdvanced(true);
        optionForSubsequentIterations.setAdvanced(true);
        if(description != null) {
            optionForFirstAndSecondIteration.setDescription(description);
            optionForSubsequentIterations.setDescription(description);
        }
        // Only the combo for iterations 1 and 2 follows the re-align choice; the
        // subsequent-iterations combo also applies during refinement.
        addNotJustRefinementDependent(optionForFirstAndSecondIteration);
        endAlignHorizontally();
        return new OptionPair<ComboBoxOption>(optionForFirstAndSecondIteration, optionForSubsequentIterations);
    }

    /**
     * This does nothing when the refine choice was not created; the dependency then never applies
     * and the option stays enabled.
     */
    private void addNotJustRefinementDependent(Option depedentOption) {
        if(refinementOnly != null) {
            refinementOnly.addDependent(refineNotValue, depedentOption, false);
        }
    }

    private final Options.IntegerOption maxIters;
    /**
     * Null unless the input is a single alignment; every reader checks for null first.
     */
    private final RadioOption<OptionValue> refinementOnly;
    private final ExecutableFileSelectionOption executableLocation;
    private final DoubleOption minBestColScore;
    private final DoubleOption minSmoothScore;

    private final RadioOption stableOrder;

    /**
     * isStableOrder and isRefinementOnly compare the radio values against these instances, so they
     * must be the same objects passed to addRadioOption.
     */
    private final OptionValue stableOrderValue = new OptionValue("stable", "Preserve sequence order", "Sequences in the resulting alignment will be in the same order as those selected.");
    private final OptionValue groupOrderValue = new OptionValue("group", "Group sequences by similarity", "Sequences in the resulting alignment will be grouped according to their similarity.");
    private final OptionValue refineValue = new OptionValue("refineOnly", "Refine existing alignment", "Skip first two iterations and begin tree dependent refinement of existing alignment.");
    private final OptionValue refineNotValue = new OptionValue("realign", "Re-align sequences", "Create a new alignment from the individual sequences in this alignment.");

    /**
     * Both are null for input that is not nucleotide; getArguments checks restrictRuntimeOption
     * for null before reading either.
     */
    private final BooleanOption restrictRuntimeOption;
    private final DoubleOption maxRuntimeHoursOption;
    private final BooleanOption keepTree1;
    private final BooleanOption keepTree2;

    private static String getMuscleExecutableName() {
        // This name is shown in the file chooser and in the description, and may differ from the
        // platform-specific bundled resource name.
        return "muscle"+(SystemUtilities.isWindows() ? ".exe" : "");
    }

    private static String getMuscleExecutableBundeledWithGeneiousName() {
        // Looked up relative to this class's package, using the file name chosen for the current
        // platform.
        URL muscleExeURL = MuscleOptions.class.getResource(getBundledMuscleExecutableNameForCurrentOperatingSystem());
        if (muscleExeURL != null) {
            // URL paths encode spaces as %20, so these are turned back into spaces before the File
            // is built; no other escape sequences are decoded.
            return new File(muscleExeURL.getFile().replace("%20", " ")).getAbsolutePath();
        } else {
            throw new IllegalStateException("Muscle executable missing.");
        }
    }

    private static String getBundledMuscleExecutableNameForCurrentOperatingSystem() {
        // Unlisted platforms fall back to a plain "muscle" resource.
        switch (Utils.getPlatform()) {
            case WINDOWS: return "muscle.exe";
            case MAC: return "muscle_mac";
            case INTEL_SOLARIS: return "muscle_solaris_x86";
            case SPARC_SOLARIS: return "muscle_solaris_sparc";
            case LINUX_UNIVERSAL: return "muscle_linux";
            default: return "muscle";
        }
    }

    String getExecutableLocation() {
        // On a server the bundled binary is always used, whatever path is stored in the option.
        if (Geneious.isServer()) {
            return getMuscleExecutableBundeledWithGeneiousName();
        } else {
            return (String) executableLocation.getValue();
        }
    }

    private final OptionPair<ComboBoxOption> distance;
    /**
     * Tree files are cached once created, so the check in getArguments and the path it adds refer
     * to the same file.
     */
    private File tree1 = null;
    private File tree2 = null;

    private static final int DEFAULT_MAX_VALUE = 1*1000;
    private final IntegerOption memoryOption;
    private StringOption extraOptions;

    private SequenceDocument.Alphabet alphabet;

    /**
     * @throws DocumentOperationException if creating a temporary file fails
     * @return a temporary file that can be used as a tree, or null if not required
     */
    File getTree1File() throws DocumentOperationException {
        try {
            // No file is created for refinement-only runs or when the box is unticked. Once
            // created, the cached file is returned on later calls regardless of the current
            // settings.
            if (tree1 == null && !isRefinementOnly() && keepTree1.getValue()) {
                tree1 = File.createTempFile("tree1", ".tree");
                // The temporary tree file is marked for deletion when the JVM exits.
                tree1.deleteOnExit();
            }
            return tree1;
        } catch (IOException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    /**
     * @throws DocumentOperationException if creating a temporary file fails
     * @return a temporary file that can be used as a tree, or null if not required
     */
    File getTree2File() throws DocumentOperationException {
        try {
            // Same rules as getTree1File, driven by the second keep-tree box.
            if (tree2 == null && !isRefinementOnly() && keepTree2.getValue()) {
                tree2 = File.createTempFile("tree2", ".tree");
                tree2.deleteOnExit();
            }
            return tree2;
        } catch (IOException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    boolean isStableOrder() {
        // True only when "Preserve sequence order" is selected; the default grouping choice gives
        // false.
        return stableOrder != null && stableOrder.getValue().equals(stableOrderValue);
    }

    boolean isRefinementOnly() {
        if(refinementOnly == null) {
            return false;
        }
        return refinementOnly.getValue().equals(refineValue);
    }

    List<String> getArguments() throws DocumentOperationException {

        //options that are exposed with the same command line flag name as their name on the input page
        //(i.e. those that need no custom translation in order to be mapped to command line arguments for muscle)
        //they are kept in a map keyed by flag so that further options can be added under an explicit flag name
        Map<String, Option> optionsThatNeedLittleTranslation = new LinkedHashMap<String, Option>();

        // Each standard option is keyed by its own name, so a later put with the same key would
        // replace it.
        for (Option optionThatNeedsLittleTranslation : standardOptions) {
            optionsThatNeedLittleTranslation.put(optionThatNeedsLittleTranslation.getName(), optionThatNeedsLittleTranslation);
        }

        //these option names are prefixed with the sequence type, so they are mapped to the plain command line flag names
        optionsThatNeedLittleTranslation.put("-distance1", distance.first());
        optionsThatNeedLittleTranslation.put("-distance2", distance.second());

        optionsThatNeedLittleTranslation.put("-minbestcolscore", minBestColScore);
        optionsThatNeedLittleTranslation.put("-minsmoothscore", minSmoothScore);

        List<String> mappedOptions = new ArrayList<String>();
        for (String musclesFlag : optionsThatNeedLittleTranslation.keySet()) {
            Option option = optionsThatNeedLittleTranslation.get(musclesFlag);
            // Disabled options, such as the iteration settings while refine-only is chosen, and
            // values left at their defaults add nothing. For example, raising -maxiters from 8 to
            // 16 yields "-maxiters", "16", while ticking Diagonal yields only "-diags".
            if(option.isEnabled() && !option.getValue().equals(option.getDefaultValue())) {
                mappedOptions.add(musclesFlag);
                if(!(option instanceof BooleanOption)) {   //we drop the value of boolean options
                    mappedOptions.add(option.getValue().toString());
                }
            }
        }

        // For example, a limit of 1.5 hours adds "-maxhours", "1.5".
        if(restrictRuntimeOption != null && restrictRuntimeOption.getValue()) {
            mappedOptions.addAll(Arrays.asList(maxRuntimeHoursOption.getName(), Double.toString(maxRuntimeHoursOption.getValue())));
        }

        // Always added, so MUSCLE gets an explicit memory cap on every run.
        mappedOptions.add("-maxmb");
        mappedOptions.add(memoryOption.getValue().toString());
        
        // The radio option's name, "-refine", doubles as the flag.
        if(isRefinementOnly()) {
            mappedOptions.add(refinementOnly.getName());
        }
        // The whole string is added as a single list element, just as typed; an empty string adds
        // nothing.
        if(!extraOptions.getValue().equals("")) {
            mappedOptions.add(extraOptions.getValue());
        }
        // Tree files are only requested when building a new alignment, matching the refinement
        // check inside the getters.
        if(!isRefinementOnly()) {
            if(getTree1File() != null) {
                mappedOptions.add("-tree1");
                mappedOptions.add(getTree1File().getAbsolutePath());
            }
            if(getTree2File() != null) {
                mappedOptions.add("-tree2");
                mappedOptions.add(getTree2File().getAbsolutePath());
            }
        }

        return mappedOptions;
    }

    /**
     * Immutable holder for the two options of an iteration-specific pair; first is the
     * earlier-iteration option.
     */
    private static class OptionPair<T> {
        final T first;
        final T second;

        public OptionPair(T first, T second) {
            this.first = first;
            this.second = second;
        }

        public T first() {
            return first;
        }

        public T second() {
            return second;
        }
    }

    /**
     * The value of the -maxiters option, which is at least 1 and defaults to 8.
     */
    int getMaxNumberOfIterations() {
        return maxIters.getValue();
    }

    public String getSeqType() {
        // Any alphabet other than nucleotide is reported as "protein".
        return alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? "dna" : "protein";
    }

    private File inFile;
    private File outFile;
    File getInFile() throws IOException {
        // Fixed names inside the per-run temp folder, so the input and output paths are stable for
        // the life of this object.
        if(inFile == null) {
            inFile = new File(getTempFolder(), "musclein.fasta");
        }
        return inFile;
    }

    File getOutFile() throws IOException {
        if(outFile == null) {
            outFile = new File(getTempFolder(), "muscleout.fasta");
        }
        return outFile;
    }

    private File tempFolder = null;
    File getTempFolder() throws IOException {
        if(tempFolder == null) {
            // A unique temp file is created and then replaced by a directory of the same name,
            // giving a fresh folder; the result is cached for later calls.
            tempFolder = FileUtilities.createTempFile("geneious", "muscle", false);
            tempFolder.delete();
            tempFolder.mkdir();
        }
        return tempFolder;
    }
}
