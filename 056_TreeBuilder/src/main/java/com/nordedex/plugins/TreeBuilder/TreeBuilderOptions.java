/*
 * Builds the option panel for tree building, shaped by two inputs. A non-null sequence list means
 * trees are inferred from sequences and adds distance model, build method and outgroup choices,
 * while a null list means supplied trees are summarised; advanced adds the resampling and summary
 * settings. When tree names are given, the constructor also finds where non-summary trees begin.
 * Getters for options that may be absent return a default, while the others need their options
 * created, so they apply only in the matching mode. A listener keeps the outgroup enabled only for
 * methods the factory reports as unrooted.
 */
package com.nordedex.plugins.TreeBuilder;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.trees.TreeBuilderFactory;

import org.virion.jam.util.SimpleListener;

class TreeBuilderOptions extends Options {

    /**
     * Keys under which option values are stored and read back, as in getValueAsString(BUILD).
     */
    public static final String DISTANCE = "distanceModel";
    public static final String BUILD = "buildMethod";
    public static final String OUTGROUP = "outgroup";
    public static final String RESAMPLE_TREE = "resampleTree";
    public static final String RESAMPLING = "resamplingMethod";
    public static final String NUM_SAMPLES = "numberOfSamples";

    public static final String SUMMARY_METHOD = "summaryMethod";
    public static final String SUPPORT = "supportThreshold";
    public static final String TOPOLOGY_THRESHOLD = "topologyThreshold";
    public static final String SAVE_TREES = "saveRawTrees";
    public static final String RANDOM_SEED = "randomSeed";
    /**
     * Radio choices for summarising the trees; isSortTopologies compares the selection with the
     * second one.
     */
    private static final OptionValue CONSENSUS_TREE_METHOD = new OptionValue("consensusTree", "Create Consensus Tree",
            "Produce a tree which summarises the most common groupings in the resampled trees");
    private static final OptionValue SORT_TOPOLOGIES_METHOD = new OptionValue("sortTopologies", "Sort Topologies",
            "Produce trees which summarise the most common topologies in the resampled trees");

    private static final OptionValue BOOTSTRAP = new OptionValue("Bootstrap", "Bootstrap");
    private static final OptionValue JACKKNIFE = new OptionValue("Jackknife", "Jackknife");

    /**
     * Range of supplied trees to use: nTreeStart is the first tree not named as a summary and
     * nTreeStop is the tree count. Both stay 0 without tree names or without advanced.
     */
    private int nTreeStart = 0;
    private int nTreeStop = 0;

    private BooleanOption resampleOption;
    private RadioOption<OptionValue> summaryMethodOption;
    private IntegerOption samplesOption;
    private DoubleOption supportThresholdOption;
    private DoubleOption topologyThresholdOption;
    private ComboBoxOption resamplingMethodOption;
    private IntegerOption burninAmountOption;
    private IntegerOption randomSeedOption;
    private ComboBoxOption outgroupOption;
    private BooleanOption saveTreesOption;
    private ComboBoxOption<OptionValue> distanceModelOption;
    private ComboBoxOption<OptionValue> buildOption;

    /**
     * First outgroup choice and the default, meaning no outgroup; getOutgroupName turns it into
     * null.
     */
    private static final OptionValue VALUE_NO_OUTGROUP = new OptionValue("none", "No Outgroup");

    public TreeBuilderOptions(List<SequenceDocument> sequences, boolean advanced, List<String> treeNames) {
        super(TreeBuilderPlugin.class);

        List<OptionValue> distanceModelOptions = new ArrayList<OptionValue>();
        // Distance model, build method and outgroup choices exist only when building from
        // sequences.
        if(sequences != null) {
            distanceModelOptions.add(new OptionValue("Jukes-Cantor", "Jukes-Cantor"));
            // Reads the first sequence, so a non-null list must not be empty; nucleotide input
            // gains HKY and Tamura-Nei on top of Jukes-Cantor.
            if(sequences.get(0) instanceof NucleotideSequenceDocument) {
                distanceModelOptions.add(new OptionValue("HKY", "HKY"));
                distanceModelOptions.add(new OptionValue("Tamura-Nei", "Tamura-Nei"));
            }

            // The default is the last model listed: Tamura-Nei for nucleotides, Jukes-Cantor for
            // protein.
            distanceModelOption = addComboBoxOption(DISTANCE, "Genetic Distance Model:", distanceModelOptions.toArray(new OptionValue[0]), distanceModelOptions.get(distanceModelOptions.size() - 1));

            List<OptionValue> treeBuilderMethods = new ArrayList<OptionValue>();
            for(TreeBuilderFactory.Method method : TreeBuilderFactory.Method.values()) {
                treeBuilderMethods.add(new OptionValue(method.toString(), method.toString()));
            }

            buildOption = addComboBoxOption(BUILD, "Tree build Method:", treeBuilderMethods.toArray(new OptionValue[0]), treeBuilderMethods.get(0));
            List<OptionValue> outgroupOptions = new ArrayList<OptionValue>();
            outgroupOptions.add(VALUE_NO_OUTGROUP);
            // Every input sequence's name becomes an outgroup choice after the no-outgroup entry.
            for(SequenceDocument seq : sequences) {
                outgroupOptions.add(new OptionValue(seq.getName(), seq.getName()));
            }

            outgroupOption = addComboBoxOption(OUTGROUP, "Outgroup:", outgroupOptions.toArray(new OptionValue[0]), outgroupOptions.get(0));
            // Finds the position of the selected build method among the factory's methods and
            // disables the outgroup when the factory reports that method as rooted.
            int i = 0;
            for(TreeBuilderFactory.Method method : TreeBuilderFactory.Method.values()) {
                if(method.toString().equals(getValueAsString(BUILD))) {
                    break;
                }
                i++;
            }
            outgroupOption.setEnabled(!TreeBuilderFactory.isRootedMethod(TreeBuilderFactory.Method.values()[i]));
            // Repeats the same lookup whenever the build method changes, so the outgroup's enabled
            // state, which getOutgroupName checks, follows the current method.
            buildOption.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    int i = 0;
                    for(TreeBuilderFactory.Method method : TreeBuilderFactory.Method.values()) {
                        if(method.toString().equals(getValueAsString(BUILD))) {
                            break;
                        }
                        i++;
                    }
                    outgroupOption.setEnabled(!TreeBuilderFactory.isRootedMethod(TreeBuilderFactory.Method.values()[i]));
                }
            });
        }

        if(advanced) {
            if(sequences != null) {
                addLabel("<html><span style=\"color:#404040; font-size: 90%;\">Pairwise distances will be obtained from the multiple sequence alignment.<br>This may reduce accuracy slightly but will produce results faster.</span></html>",true,true);
                addDivider("Consensus Tree Options");
                resampleOption = addBooleanOption(RESAMPLE_TREE, "Resample tree", false);

                List<OptionValue> resamplingOptions = new ArrayList<OptionValue>();
                resamplingOptions.add(BOOTSTRAP);
                resamplingOptions.add(JACKKNIFE);
                resamplingMethodOption = addComboBoxOption(RESAMPLING, "Resampling Method:", resamplingOptions.toArray(new OptionValue[0]), resamplingOptions.get(0));

                // Seed drawn from 0 to 999998 each time the options are built, inside the allowed
                // range of 0 to Integer.MAX_VALUE.
                int seed = (int)(999999 * Math.random());
                randomSeedOption = addIntegerOption(RANDOM_SEED, "Random Seed:", seed, 0, Integer.MAX_VALUE);
                randomSeedOption.setValue(seed);

                samplesOption = addIntegerOption(NUM_SAMPLES, "Number of replicates:", 100, 1, Integer.MAX_VALUE);
                samplesOption.setDescription("Number of alignments and trees to generate while resampling");

                // Resampling method, seed and replicate count are registered as dependents of the
                // resample checkbox.
                resampleOption.addDependent(resamplingMethodOption, true);
                resampleOption.addDependent(samplesOption, true);
                resampleOption.addDependent(randomSeedOption, true);
            }
            // Summary settings are added for both sequence and tree input.
            summaryMethodOption = addRadioOption(SUMMARY_METHOD, "", new OptionValue[]{CONSENSUS_TREE_METHOD, SORT_TOPOLOGIES_METHOD}, CONSENSUS_TREE_METHOD, Alignment.VERTICAL_ALIGN);
            supportThresholdOption = addDoubleOption(SUPPORT, "Support Threshold %:", 50.0, 0.0, 100.0);
            supportThresholdOption.setDescription("Minimum occurrence (in original trees) a clade must have to be included in consensus tree");
            topologyThresholdOption = addDoubleOption(TOPOLOGY_THRESHOLD, "Topology Threshold %:", 0.0, 0.0, 100.0);
            topologyThresholdOption.setDescription("The percentage of topologies in the original trees which must be represented by the summarizing topologies");

            // Each threshold is tied to its own summary choice: support for the consensus tree,
            // topology for sorting.
            summaryMethodOption.addDependent(CONSENSUS_TREE_METHOD, supportThresholdOption, false);
            summaryMethodOption.addDependent(SORT_TOPOLOGIES_METHOD, topologyThresholdOption, false);

            if(treeNames != null) {
                if(sequences == null) {
                    // Burn-in is offered only for tree input, as a percentage from 0 to 99 of the
                    // trees.
                    burninAmountOption = addIntegerOption("burnInPercentage", "Burn-in % (discard trees):", 0, 0, 99);
                    burninAmountOption.setDescription("Discard the first x percent of trees.");
                }
                // skip leading trees whose names mark them as summary trees
                boolean isSummary = false;
                // Stops at the first name that is null or contains none of the markers once
                // lower-cased. For example, names "Consensus Tree", "tree_1" give nTreeStart 1,
                // and a list made only of summary names gives its size.
                for(nTreeStart = 0; nTreeStart < treeNames.size(); nTreeStart++) {
                    String name = treeNames.get(nTreeStart);
                    if(name == null) {
                        break;
                    }
                    name = name.toLowerCase();
                    isSummary = false;
                    for(String q : new String[]{"consensus", "topology", "ml_tree"}) {
                        if(name.contains(q)) {
                            isSummary = true;
                            break;
                        }
                    }
                    if(!isSummary) {
                        break;
                    }
                }
                // Trees from nTreeStart up to the end are the range reported to callers.
                nTreeStop = treeNames.size();
            }
            if(sequences != null) {
                saveTreesOption = addBooleanOption(SAVE_TREES, "Save raw trees", false);
                saveTreesOption.setDescription("Save all trees created during resampling in the resulting tree document.");

                // With sequence input the summary settings also depend on the resample checkbox;
                // with tree input they are not tied to any checkbox.
                resampleOption.addDependent(saveTreesOption, true);
                resampleOption.addDependent(summaryMethodOption, true);
                resampleOption.addDependent(supportThresholdOption, true);
                resampleOption.addDependent(topologyThresholdOption, true);
            }
        }
    }

    public int getNTreeStart() {
        return nTreeStart;
    }

    public int getNTreeStop() {
        return nTreeStop;
    }

    /**
     * Returns 0 when the option was not created, that is outside advanced tree input.
     */
    public int getBurninPercentage() {
        if(burninAmountOption == null) {
            return 0;
        }
        return (Integer)burninAmountOption.getValue();
    }

    /**
     * Returns false when the option was not created; isResampling follows the same rule.
     */
    public boolean isSaveRawTrees() {
        if(saveTreesOption == null) {
            return false;
        }
        return (Boolean)saveTreesOption.getValue();
    }

    public boolean isResampling() {
        if(resampleOption == null) {
            return false;
        }
        return (Boolean)resampleOption.getValue();
    }

    /**
     * Needs advanced mode, where the summary options are created; the two threshold getters share
     * this requirement.
     */
    public boolean isSortTopologies() {
        return summaryMethodOption.getValue().equals(SORT_TOPOLOGIES_METHOD);    
    }

    public Double getSupportThreshold() {
        return (Double)supportThresholdOption.getValue();
    }

    /**
     * Needs advanced sequence input, as do getRandomSeed and getNumberOfSamples.
     */
    public boolean isBootstrap() {
        return resamplingMethodOption.getValue().equals(BOOTSTRAP);
    }

    public double getTopologyThreshold() {
        return (Double)topologyThresholdOption.getValue();
    }

    public int getRandomSeed() {
        return (Integer)randomSeedOption.getValue();
    }

    public int getNumberOfSamples() {
        return (Integer)samplesOption.getValue();
    }

    /**
     * @return the name of the selected outgroup, null if none is selected or the build method is rooted
     */
    public String getOutgroupName() {
        if(outgroupOption != null && outgroupOption.isEnabled()) {
            Object value = outgroupOption.getValue();
            if(value.equals(VALUE_NO_OUTGROUP)) {
                return null;
            }
            else {
                return value.toString();
            }
        }
        return null;
    }

    /**
     * Maps the stored label back to the factory's model. The strings must match those added in the
     * constructor, and any other value throws.
     */
    public TreeBuilderFactory.DistanceModel getDistanceModel() {
        String method = getValueAsString(DISTANCE);
        if(method.equals("Jukes-Cantor")) {
            return TreeBuilderFactory.DistanceModel.JukesCantor;
        }
        if(method.equals("HKY")) {
            return TreeBuilderFactory.DistanceModel.HKY;
        }
        if(method.equals("Tamura-Nei")) {
            return TreeBuilderFactory.DistanceModel.TamuraNei;
        }
        throw new IllegalStateException("Unkown distance model selected");
    }
}
